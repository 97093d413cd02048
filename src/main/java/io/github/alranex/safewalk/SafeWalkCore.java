/*
 * Runs inside the hooked process as a set of static state. Once an application Context is
 * obtained, it sets up the walk and look-down sensors, listens for screen on/off, and starts a
 * main-thread tick. Each tick reloads the config file when its modification time changes, then
 * switches the sensors on or off from the flags. It also checks whether the foreground app is in
 * the avoid list, then shows or hides the camera overlay. Screen-off stops the tick and pauses
 * everything. Config changes are written back to the file through a root shell on a worker thread.
 */
package io.github.alranex.safewalk;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

import de.robv.android.xposed.XposedHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public final class SafeWalkCore {

    /**
     * Set once by initContext; every init path returns early when it is non-null, so the first
     * Context to arrive is kept.
     */
    private static Context app;
    private static Handler handler;
    private static SensorManager sensorManager;
    /**
     * Written by the screen receiver and read by the tick, both on the main looper.
     */
    private static boolean screenOn = true;

    /**
     * -1 never equals a lastModified result (0 when the file is missing), so the first tick always
     * reloads.
     */
    private static long confLastMod = -1;

    // 前台为相机/支付类应用时不显示悬浮窗，离开后冷却一段时间
    private static boolean foregroundAvoid = false;
    /**
     * Wall-clock deadline that blocks only the auto-walk overlay. Example: leaving an avoided app
     * at time t gives avoidUntil = t + 90000.
     */
    private static long avoidUntil = 0;
    private static final long AVOID_COOL_MS = 90_000L;

    private static final Runnable tickRunnable = new Runnable() {
        @Override public void run() {
            try {
                // Returning here skips the repost at the end, so the loop stops while the screen
                // is off and only the screen-on broadcast restarts it.
                if (!screenOn) return;
                long m = new File(Config.CONF_PATH).lastModified();
                if (m != confLastMod) { confLastMod = m; Config.reload(); }
                // The accelerometer listener stays on when either auto-walk or look-down is
                // wanted.
                WalkDetector.setAutoEnabled(Config.enable && (Config.autoWalk || Config.lookdown));
                LookdownReminder.setEnabled(Config.enable && Config.lookdown);
                // Must run before updateOverlay, which reads foregroundAvoid and avoidUntil.
                applyForegroundAvoid();
                updateOverlay();
            } catch (Throwable t) { SafeWalkInit.diag("tick: " + t); }
            // Reposted even after an exception. Polls every 2 s while enabled and every 5 s
            // otherwise.
            handler.postDelayed(this, Config.enable ? 2000 : 5000);
        }
    };

    /**
     * Used only to deliver write callbacks back to the main thread.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private SafeWalkCore() {}

    private static int initRetry = 0;

    /**
     * Polls ActivityThread for its initial application and retries on the main looper every 200 ms
     * until it appears. Attempts run with initRetry 0 through 60, i.e. 61 tries (about 12 s),
     * before giving up.
     */
    public static void init() {
        if (app != null) return;
        if (initRetry > 60) { SafeWalkInit.diag("init: give up after retries"); return; }
        try {
            Class<?> at = Class.forName("android.app.ActivityThread");
            Object thread = XposedHelpers.callStaticMethod(at, "currentActivityThread");
            Object appObj = (thread == null) ? null
                    : XposedHelpers.getObjectField(thread, "mInitialApplication");
            if (appObj instanceof Context) {
                SafeWalkInit.diag("init: app ready -> " + appObj.getClass().getName());
                initContext((Context) appObj);
                return;
            }
        } catch (Throwable t) { SafeWalkInit.diag("init: " + t); }
        initRetry++;
        SafeWalkInit.diag("init: app not ready (retry " + initRetry + ")");
        // The retry re-enters through the app != null guard, so it stops as soon as any other path
        // has initialised the core.
        new Handler(Looper.getMainLooper()).postDelayed(() -> init(), 200);
    }

    public static void init(Context context) {
        initContext(context.getApplicationContext());
    }

    public static void initWithApplication(Context appContext) {
        if (app != null) return;
        if (appContext == null) { SafeWalkInit.diag("initWithApplication: null"); return; }
        SafeWalkInit.diag("initWithApplication: " + appContext.getClass().getName());
        initContext(appContext);
    }

    /**
     * Sensor setup errors are caught on their own, so the handler, screen receiver and tick still
     * start without a SensorManager.
     */
    private static void initContext(Context context) {
        if (app != null) return;
        // Assigned before anything else so repeated calls return at the guard above.
        app = context;

        try {
            sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
            SafeWalkInit.diag("init: sensorManager=" + (sensorManager == null ? "null" : "ok"));
            WalkDetector.init(sensorManager);
            LookdownReminder.init(app, sensorManager);
        } catch (Throwable t) { SafeWalkInit.diag("init: sensors err " + t); }

        handler = new Handler(Looper.getMainLooper());
        registerScreenReceiver();
        handler.post(tickRunnable);
        SafeWalkInit.diag("core init");
    }

    /**
     * Reads the top activity of the focused root task from the ActivityTaskManager service by
     * reflection. Any failure or missing info yields null, which counts as not avoided.
     */
    private static String getForegroundPackage() {
        try {
            Class<?> clsATM = Class.forName("android.app.ActivityTaskManager");
            Object atm = XposedHelpers.callStaticMethod(clsATM, "getService");
            Object info = XposedHelpers.callMethod(atm, "getFocusedRootTaskInfo");
            if (info != null) {
                Object top = XposedHelpers.getObjectField(info, "topActivity");
                if (top instanceof ComponentName) return ((ComponentName) top).getPackageName();
            }
        } catch (Throwable ignored) {}
        return null;
    }

    private static void applyForegroundAvoid() {
        try {
            String fg = getForegroundPackage();
            boolean avoid = fg != null && AVOID_APPS.contains(fg);
            // Only transitions act: entering sets the flag, and leaving clears it and starts the
            // 90 s cooldown. Staying in either state changes nothing.
            if (avoid && !foregroundAvoid) {
                foregroundAvoid = true;
                SafeWalkInit.diag("avoid on: " + fg);
            } else if (!avoid && foregroundAvoid) {
                foregroundAvoid = false;
                avoidUntil = System.currentTimeMillis() + AVOID_COOL_MS;
                SafeWalkInit.diag("avoid off, cooling 90s");
            }
        } catch (Throwable t) { SafeWalkInit.diag("avoid: " + t); }
    }

    /**
     * Exact package names whose foreground presence hides the overlay.
     */
    private static final Set<String> AVOID_APPS = new HashSet<>(Arrays.asList(

            "com.android.camera", "com.huawei.camera", "com.miui.camera", "com.xiaomi.camera",
            "com.oplus.camera", "com.vivo.camera", "com.samsung.android.camera", "com.oneplus.camera",
            "com.tencent.mm", "com.eg.android.AlipayGphone", "com.tencent.mobileqq", "com.ss.android.ugc.aweme", "com.unionpay"
    ));

    private static void registerScreenReceiver() {
        try {
            IntentFilter f = new IntentFilter();
            f.addAction(Intent.ACTION_SCREEN_OFF);
            f.addAction(Intent.ACTION_SCREEN_ON);
            app.registerReceiver(new BroadcastReceiver() {
                @Override public void onReceive(Context c, Intent i) {
                    try {
                        if (Intent.ACTION_SCREEN_OFF.equals(i.getAction())) {
                            screenOn = false;
                            // Dropping the queued tick keeps it from running after the screen
                            // turns off.
                            handler.removeCallbacks(tickRunnable);
                            WalkDetector.setAutoEnabled(false);
                            LookdownReminder.setEnabled(false);
                            CameraOverlay.hide();
                            SafeWalkInit.diag("screen off -> all paused");
                        } else if (Intent.ACTION_SCREEN_ON.equals(i.getAction())) {
                            screenOn = true;
                            // Forces the next tick to reload the config whatever the file's
                            // timestamp.
                            confLastMod = -1;
                            // Removing before posting keeps a single tick chain even if one is
                            // still queued.
                            handler.removeCallbacks(tickRunnable);
                            handler.post(tickRunnable);
                            SafeWalkInit.diag("screen on -> resume");
                        }
                    } catch (Throwable t) { SafeWalkInit.diag("screen rx: " + t); }
                }
            }, f);
        } catch (Throwable t) { SafeWalkInit.diag("register screen rx: " + t); }
    }

    public static Context getAppContext() { return app; }

    /**
     * Checks go in priority order. Disabled or an avoided app always hides. Manual walk mode shows
     * regardless of the cooldown. Auto mode shows only while the detector reports walking and the
     * cooldown has ended. Example: walkMode false, autoWalk true and walking 30 s after leaving an
     * avoided app keeps the overlay hidden until 90 s have passed.
     */
    private static void updateOverlay() {
        boolean want;
        if (!Config.enable)                           want = false;
        else if (foregroundAvoid)                     want = false;
        else if (Config.walkMode)                     want = true;
        else if (Config.autoWalk && WalkDetector.isWalking()
                && System.currentTimeMillis() >= avoidUntil) want = true;
        else                                          want = false;

        if (want) {
            CameraOverlay.show(app, Config.overlayForm, Config.alpha, Config.corner);
        } else {
            CameraOverlay.hide();
        }
    }

    /**
     * Reloads first so the flip and the written file start from what is on disk. Returns the new
     * value at once, before the asynchronous write finishes.
     */
    public static boolean toggleWalkMode() {
        Config.reload();
        Config.walkMode = !Config.walkMode;
        writeConfigAsync(null);
        return Config.walkMode;
    }

    public interface OnConfigWritten { void onResult(boolean ok); }

    /**
     * The config text is built on the calling thread, so later field changes do not alter this
     * write.
     */
    public static void writeConfigAsync(final OnConfigWritten cb) {
        final String conf = buildConf();
        new Thread(() -> {
            boolean ok = false;
            try {
                // Base64 keeps newlines, '#' and quotes in the content from being read by the
                // shell; the root shell decodes it back into the file.
                String b64 = android.util.Base64.encodeToString(conf.getBytes(),
                        android.util.Base64.NO_WRAP);
                Process p = new ProcessBuilder("su", "-c", "echo " + b64 +
                        " | base64 -d > " + Config.CONF_PATH +
                        " && chmod 644 " + Config.CONF_PATH).start();
                // Success requires exit status 0 within 8 s; a timeout leaves ok false.
                ok = p.waitFor(8, TimeUnit.SECONDS) && p.exitValue() == 0;
                if (!ok) SafeWalkInit.diag("su write fail exit=" +
                        (p.isAlive() ? "timeout" : p.exitValue()));
                // Kills su if it is still waiting and closes its pipes.
                p.destroy();
            } catch (Throwable t) { SafeWalkInit.diag("write config: " + t); }
            final boolean result = ok;
            // The callback runs on the main thread, and gets false after any exception.
            if (cb != null) MAIN_HANDLER.post(() -> cb.onResult(result));
        }).start();
    }

    /**
     * Writes every Config field as one key=value line under a comment header.
     */
    private static String buildConf() {
        return "# 安全出行配置\n"
                + "enable=" + Config.enable + "\n"
                + "walk_mode=" + Config.walkMode + "\n"
                + "auto_walk=" + Config.autoWalk + "\n"
                + "overlay_form=" + Config.overlayForm + "\n"
                + "alpha=" + Config.alpha + "\n"
                + "corner=" + Config.corner + "\n"
                + "lookdown=" + Config.lookdown + "\n"
                + "lookdown_sec=" + Config.lookdownSec + "\n"
                + "tile_state=" + Config.tileState + "\n"
                + "debug=" + Config.debug + "\n";
    }
}
