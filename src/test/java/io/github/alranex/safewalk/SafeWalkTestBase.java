package io.github.alranex.safewalk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;

import de.robv.android.xposed.XposedHelpers;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The project keeps its state in statics, which outlive a Robolectric test: each test starts them
 * as a new process would, and leaves the config file as it found it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SafeWalkTestBase {
    static final File CONF = new File(Config.CONF_PATH);
    static final float[] STEP = {0, 0, 12f}, REST = {0, 0, 9.8f};
    private static long stamp = 1_000_000_000L;

    Application app;
    SensorManager sensors;
    private byte[] saved;
    private long sensorMs = 1000;

    @Before
    public void freshProcess() throws Exception {
        saved = CONF.exists() ? Files.readAllBytes(CONF.toPath()) : null;
        for (Class<?> c : new Class<?>[]{CameraOverlay.class, WalkDetector.class, LookdownReminder.class}) {
            ReflectionHelpers.setStaticField(c, "inst", null);
        }
        ReflectionHelpers.setStaticField(SafeWalkCore.class, "app", null);
        ReflectionHelpers.setStaticField(SafeWalkCore.class, "screenOn", true);
        ReflectionHelpers.setStaticField(SafeWalkCore.class, "confLastMod", -1L);
        ReflectionHelpers.setStaticField(SafeWalkCore.class, "foregroundAvoid", false);
        ReflectionHelpers.setStaticField(SafeWalkCore.class, "avoidUntil", 0L);
        ReflectionHelpers.setStaticField(SafeWalkCore.class, "initRetry", 0);
        XposedHelpers.HOOKS.clear();
        // The emulated wall clock starts at zero; a phone's shows today.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        app = RuntimeEnvironment.getApplication();
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    @After
    public void restoreConf() throws Exception {
        if (saved == null) Files.deleteIfExists(CONF.toPath());
        else Files.write(CONF.toPath(), saved);
    }

    /** Writes the config file with an mtime that no earlier write had. */
    static void conf(String text) throws Exception {
        Files.write(CONF.toPath(), text.getBytes(StandardCharsets.UTF_8));
        CONF.setLastModified(stamp += 1000);
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Waits for the su write in the background and its toast on the main thread. */
    static void awaitToast() throws InterruptedException {
        for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void awaitFile(String line) throws Exception {
        for (int i = 0; i < 200 && !(CONF.exists() && read(CONF).contains(line)); i++) Thread.sleep(50);
    }

    void sensor(long ms, float[] values) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(values.clone()).setTimestamp(ms * 1_000_000L).build());
    }

    /** One 4 s accelerometer window holding the given number of steps, then its decision. */
    void window(int steps, float[] step, float[] rest) {
        long start = sensorMs;
        sensor(start, rest);
        for (int i = 0; i < steps; i++) {
            sensor(start + 100 + i * 450, step);
            sensor(start + 300 + i * 450, rest);
        }
        sensor(sensorMs = start + 4000, rest);
    }
}
