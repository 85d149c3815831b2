/*
 * Checks which differences between two mob snapshots count as a change.
 */
package dev.velrilor.cache;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MobSnapshotTest {

    private static MobTracker.Snapshot at(double x, long yaw, String signature) {
        return new MobTracker.Snapshot(x, 64, 0, yaw, 0.9, 1.4, "pig", signature);
    }

    @Test
    void smallDriftIsNoChangeButYawAcrossTheSeamAndLooksAre() {
        // A drift of 0.03 is ignored but 0.04 is not; yaw 179 against -179 is 2 degrees across the
        // seam and is ignored, while -178 is 3 degrees and counts; any change in the signature
        // counts.
        MobTracker.Snapshot pig = at(10.0, 179, "|false|");
        assertFalse(pig.differsFrom(at(10.03, 179, "|false|")));
        assertTrue(pig.differsFrom(at(10.04, 179, "|false|")));
        assertFalse(pig.differsFrom(at(10.0, -179, "|false|")));
        assertTrue(pig.differsFrom(at(10.0, -178, "|false|")));
        assertTrue(pig.differsFrom(at(10.0, 179, "|true|")));
    }
}
