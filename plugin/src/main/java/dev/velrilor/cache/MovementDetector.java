package dev.velrilor.cache;

/**
 * Tells a plain move from a teleport and from a change too small to send. Another world or a jump
 * of at least the teleport distance is a teleport; a move of at least the minimum distance, or a
 * turn of at least the minimum rotation (yaw the short way round, or pitch), is a move.
 */
public final class MovementDetector {

    /** What changed between two positions. */
    public enum MoveResult {
        NONE,
        MOVE,
        TELEPORT
    }

    /** A player's position and view direction. */
    public static final class PositionSnapshot {
        final String world;
        final double x;
        final double y;
        final double z;
        final float yaw;
        final float pitch;

        public PositionSnapshot(String world, double x, double y, double z, float yaw, float pitch) {
            this.world = world;
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.pitch = pitch;
        }
    }

    private final double minMoveDistance;
    private final double teleportDistance;
    private final double minRotationDegrees;

    public MovementDetector(double minMoveDistance, double teleportDistance, double minRotationDegrees) {
        this.minMoveDistance = minMoveDistance;
        this.teleportDistance = teleportDistance;
        this.minRotationDegrees = minRotationDegrees;
    }

    /** Brings any yaw into -180 (inclusive) to 180 (exclusive). */
    public static float normalizeYaw(float yaw) {
        float normalized = ((yaw + 180f) % 360f + 360f) % 360f - 180f;
        // Float rounding can land exactly on 180 for inputs just below -180.
        return normalized >= 180f ? normalized - 360f : normalized;
    }

    public MoveResult compare(PositionSnapshot previous, PositionSnapshot current) {
        if (!previous.world.equals(current.world)) {
            return MoveResult.TELEPORT;
        }
        double dx = current.x - previous.x;
        double dy = current.y - previous.y;
        double dz = current.z - previous.z;
        double distanceSquared = dx * dx + dy * dy + dz * dz;
        if (distanceSquared >= teleportDistance * teleportDistance) {
            return MoveResult.TELEPORT;
        }
        float yawTurn = Math.abs(normalizeYaw(current.yaw - previous.yaw));
        float pitchTurn = Math.abs(current.pitch - previous.pitch);
        if (distanceSquared >= minMoveDistance * minMoveDistance
                || yawTurn >= minRotationDegrees || pitchTurn >= minRotationDegrees) {
            return MoveResult.MOVE;
        }
        return MoveResult.NONE;
    }
}
