// Stand-in for the game server's plug-in API: a note-block pitch, 0-24.
package org.bukkit;

public final class Note {
    private final int id;

    public Note(int id) { this.id = id; }

    public int getId() { return id; }
}
