/*
 * Feeds WalkDetector 4 s accelerometer windows and checks its two answers. Walking is decided per
 * window by step count, and head-down by which axis carries gravity.
 */
package io.github.alranex.safewalk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class WalkDetectorTest extends SafeWalkTestBase {
    /**
     * Gravity along y, as with the phone upright, unlike the base class's STEP and REST along z.
     */
    private static final float[] UPRIGHT_STEP = {0, 12f, 0}, UPRIGHT = {0, 9.8f, 0};

    @Before
    public void listen() {
        WalkDetector.init(sensors);
        WalkDetector.setAutoEnabled(true);
    }

    @Test
    public void stepsPerFourSecondWindowDecideWalking() {
        // 8 and 6 steps count as walking while 5 and 3 do not, and each window decides on its own.
        window(8, STEP, REST);
        assertTrue(WalkDetector.isWalking());
        window(5, STEP, REST);
        assertFalse(WalkDetector.isWalking());
        window(6, STEP, REST);
        assertTrue(WalkDetector.isWalking());
        window(3, STEP, REST);
        assertFalse(WalkDetector.isWalking());
        window(8, STEP, REST);
        // Turning auto off makes isWalking false even straight after a walking window.
        WalkDetector.setAutoEnabled(false);
        assertFalse(WalkDetector.isWalking());
    }

    @Test
    public void gravityAlongZMeansHeadDown() {
        window(0, STEP, REST);
        assertTrue(WalkDetector.isHeadDown());
        window(0, UPRIGHT_STEP, UPRIGHT);
        assertFalse(WalkDetector.isHeadDown());
    }
}
