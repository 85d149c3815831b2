// Stand-in for the game server: a player, known by name; online while joined.
package stubserver;

import java.nio.charset.*;
import java.util.*;
import net.md_5.bungee.api.chat.*;
import org.bukkit.*;
import org.bukkit.entity.*;
import org.bukkit.profile.*;

public final class StubPlayer extends StubEntity.Living implements Player {
    private final String name;
    private final UUID uuid;
    boolean online, op, sneaking;
    final Map<String, Boolean> grants = new HashMap<>();
    private final Set<String> tags = new HashSet<>();
    private final Map<Material, Integer> cooldowns = new EnumMap<>(Material.class);
    GameMode gameMode = GameMode.SURVIVAL;
    double health = 20;
    int fireTicks;
    String skin;
    boolean slim;

    StubPlayer(StubServer server, String name) {
        super(server.worlds.get("world"), EntityType.PLAYER, 0, 64, 0);
        this.name = name;
        // Always the offline-mode id derived from the name; a server in online mode uses the
        // account's id instead.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Each tick: fire burns down, item cooldowns run out. */
    void tick() {
        if (fireTicks > 0) fireTicks--;
        cooldowns.replaceAll((m, t) -> t - 1);
        cooldowns.values().removeIf(t -> t <= 0);
    }

    void cooldown(Material m, int ticks) { cooldowns.put(m, ticks); }

    /** Loads the chunks within 2 of the player's chunk. */
    void loadAround() {
        int cx = (int) Math.floor(x) >> 4, cz = (int) Math.floor(z) >> 4;
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) world.getChunkAt(cx + dx, cz + dz);
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public boolean isOnline() { return online; }
    @Override public boolean isValid() { return online; }
    @Override public Location getEyeLocation() { return new Location(world, x, y + (sneaking ? 1.27 : 1.62), z, yaw, pitch); }
    @Override public GameMode getGameMode() { return gameMode; }
    @Override public double getHealth() { return health; }
    @Override public int getFireTicks() { return fireTicks; }
    @Override public boolean isSneaking() { return sneaking; }
    @Override public Set<String> getScoreboardTags() { return new HashSet<>(tags); }
    @Override public boolean addScoreboardTag(String tag) { return tags.add(tag); }
    @Override public boolean removeScoreboardTag(String tag) { return tags.remove(tag); }
    @Override public boolean hasCooldown(Material material) { return cooldowns.containsKey(material); }
    @Override public PlayerProfile getPlayerProfile() { return new StubProfile(uuid, name, skin, slim); }
    @Override public boolean hasPermission(String permission) { return server.permits(this, permission); }
    /**
     * Text goes to the console output with the § codes removed, not to a client.
     */
    @Override public void sendMessage(String message) { tell(StubServer.strip(message)); }
    @Override public Spigot spigot() { return components -> tell(BaseComponent.toPlainText(components)); }
    @Override double[] size() { return new double[] {0.6, sneaking ? 1.5 : 1.8}; }

    private void tell(String text) {
        for (String line : text.split("\n", -1)) server.out("[to " + name + "] " + line);
    }

    @Override
    public String toString() { return name; }
}
