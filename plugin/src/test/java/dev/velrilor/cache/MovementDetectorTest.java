/*
 * Checks how the movement detector classes the step between two position snapshots as no change, a
 * move or a teleport, and how yaw is wrapped before angles are compared.
 */
package dev.velrilor.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.velrilor.cache.MovementDetector.MoveResult;
import dev.velrilor.cache.MovementDetector.PositionSnapshot;

import org.junit.jupiter.api.Test;

class MovementDetectorTest {

    /**
     * As the cases below show, 0.5 blocks and 10 degrees are each enough for a move, and 16 blocks
     * is enough for a teleport.
     */
    private final MovementDetector detector = new MovementDetector(0.5, 16.0, 10.0);
    private final PositionSnapshot origin = new PositionSnapshot("world", 0, 64, 0, 0f, 0f);

    private MoveResult to(String world, double x, double y, double z, float yaw, float pitch) {
        return detector.compare(origin, new PositionSnapshot(world, x, y, z, yaw, pitch));
    }

    @Test
    void thresholdsSeparateNoneMoveAndTeleport() {
        // The offset 0.3, 0.3 is about 0.42 blocks and both angles are 9 degrees, so every value
        // stays under its limit.
        assertEquals(MoveResult.NONE, to("world", 0.3, 64.3, 0, 9f, -9f));
        assertEquals(MoveResult.MOVE, to("world", 0.5, 64, 0, 0f, 0f));
        assertEquals(MoveResult.MOVE, to("world", 0, 64, 0, 10f, 0f));
        assertEquals(MoveResult.MOVE, to("world", 0, 64, 0, 0f, -10f));
        assertEquals(MoveResult.TELEPORT, to("world", 0, 64, 16, 0f, 0f));
        assertEquals(MoveResult.MOVE, to("world", 0, 64, 15.9, 0f, 0f));
        // A change of world is a teleport even when the coordinates stay the same.
        assertEquals(MoveResult.TELEPORT, to("world_nether", 0, 64, 0, 0f, 0f));
    }

    @Test
    void yawIsComparedTheShortWayRound() {
        PositionSnapshot east = new PositionSnapshot("world", 0, 64, 0, 178f, 0f);
        // 178 to -178 is 4 degrees the short way round, not 356; -170 is 12 degrees and counts as
        // a move.
        assertEquals(MoveResult.NONE, detector.compare(east, new PositionSnapshot("world", 0, 64, 0, -178f, 0f)));
        assertEquals(MoveResult.MOVE, detector.compare(east, new PositionSnapshot("world", 0, 64, 0, -170f, 0f)));
        // Yaw is wrapped into the range from -180 up to, but not including, 180: 270 becomes -90,
        // and -630 plus 720 gives 90.
        assertEquals(-180f, MovementDetector.normalizeYaw(180f));
        assertEquals(-90f, MovementDetector.normalizeYaw(270f));
        assertEquals(90f, MovementDetector.normalizeYaw(-630f));
        assertEquals(179.5f, MovementDetector.normalizeYaw(179.5f));
    }
}
