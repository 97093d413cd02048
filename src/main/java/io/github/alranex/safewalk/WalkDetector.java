/*
 * Singleton accelerometer listener that estimates whether the user is walking. Readings arrive on
 * the main looper. Each one updates a low-pass gravity estimate and counts a step on a rising edge
 * above a magnitude threshold, and every 4 s the step rate sets the walking flag. setAutoEnabled
 * registers or unregisters the listener and clears the step state.
 */
package io.github.alranex.safewalk;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

public final class WalkDetector implements SensorEventListener {

    /**
     * Created once by init; until then the static methods do nothing or return false.
     */
    private static WalkDetector inst;

    private final Handler main = new Handler(Looper.getMainLooper());
    private SensorManager sm;
    private Sensor accel;
    private boolean walking = false;

    private boolean enabled = false;

    private WalkDetector(SensorManager sm) {
        this.sm = sm;
        // Null when no accelerometer exists, in which case enabling never registers.
        this.accel = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    public static void init(SensorManager sm) {
        if (inst == null) inst = new WalkDetector(sm);
    }

    public static void setAutoEnabled(boolean want) {
        if (inst == null) return;
        // A repeat call with the same value is a no-op, so the tick can call this every cycle
        // without re-registering.
        if (want == inst.enabled) return;
        inst.enabled = want;
        // Walking and the step window restart on each change, so no stale result carries over from
        // before a pause.
        inst.walking = false;
        inst.stepCount = 0;
        inst.windowStart = 0;
        if (want) {
            if (inst.accel != null && inst.sm != null)
                inst.sm.registerListener(inst, inst.accel, SensorManager.SENSOR_DELAY_NORMAL, inst.main);
        } else {
            if (inst.sm != null) inst.sm.unregisterListener(inst);
        }
    }

    public static boolean isWalking() {
        return inst != null && inst.enabled && inst.walking;
    }

    /* 步频 */
    private int stepCount = 0;
    private long windowStart = 0;
    private boolean lastHigh = false;
    private long lastStepTime = 0;

    private float gx, gy, gz;
    private boolean haveGravity = false;

    @Override public void onSensorChanged(SensorEvent e) {
        // Sensor timestamps are nanoseconds; this gives milliseconds.
        long now = e.timestamp / 1_000_000L;
        float ax = e.values[0], ay = e.values[1], az = e.values[2];

        // The first reading seeds gravity; later ones blend 80% of the old estimate with 20% of
        // the new reading. Example: gz 9.8 and reading 4.8 give 0.8*9.8 + 0.2*4.8 = 8.8.
        if (!haveGravity) {
            gx = ax; gy = ay; gz = az; haveGravity = true;
        } else {
            final float a = 0.8f;
            gx = a * gx + 0.2f * ax;
            gy = a * gy + 0.2f * ay;
            gz = a * gz + 0.2f * az;
        }

        float mag = (float) Math.sqrt(ax * ax + ay * ay + az * az);

        // A sample is high when its magnitude exceeds 11.3 m/s² (9.8 + 1.5).
        boolean high = (mag - 9.8f) > 1.5f;
        // Only a low-to-high transition counts, and never within 300 ms of the last step, which
        // caps counting at about 3 steps per second.
        if (high && !lastHigh && now - lastStepTime > 300) {
            stepCount++;
            lastStepTime = now;
        }
        lastHigh = high;

        // The first reading after a reset only opens the window.
        if (windowStart == 0) { windowStart = now; return; }
        long dt = now - windowStart;
        // Example over a 4000 ms window: 5 steps give 5*1000/4000 = 1 step/s and walking =
        // (1>=2)||(5>=6) = false; 6 steps give 1 and true; 3 steps give 0 and false.
        if (dt >= 4_000) {
            int stepsPerSec = (int) (stepCount * 1000L / dt);
            if (stepsPerSec >= 1) walking = stepsPerSec >= 2 || stepCount >= 6;
            else if (stepsPerSec == 0) walking = false;
            windowStart = now;
            stepCount = 0;
        }
    }

    @Override public void onAccuracyChanged(Sensor s, int a) {}

    /**
     * Uses the filtered gravity, not raw readings. It is true when the z magnitude exceeds 6.5
     * m/s² and dominates x and y, meaning the screen faces roughly up or down. It is false until a
     * first reading has arrived.
     */
    public static boolean isHeadDown() {
        if (inst == null || !inst.haveGravity) return false;
        float ax = Math.abs(inst.gx), ay = Math.abs(inst.gy), az = Math.abs(inst.gz);
        return az > 6.5f && az > ax && az > ay;
    }
}
