// Stand-in for the game server's plug-in API: a command a plug-in declares in its plugin.yml.
package org.bukkit.command;

public class Command {
    private final String name;

    public Command(String name) { this.name = name; }

    @Override
    public String toString() { return name; }
}
