/*
 * Shows a toast asking the user to watch the road once walking, a lit screen and a head-down pose,
 * as reported by WalkDetector, have all held for the configured number of seconds. init creates
 * the single instance, and setEnabled starts or stops a once-a-second check loop on the main
 * thread. Toasts are spaced at least 20 seconds apart.
 */
package io.github.alranex.safewalk;

import android.content.Context;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.Toast;

/**
 * 低头看路提醒：每秒检查一次，
 * 走路中(walking)+屏幕已亮+持续低头 N 秒 → Toast 提醒。
 */
public final class LookdownReminder {

    private static LookdownReminder inst;

    private Context ctx;
    private PowerManager pm;
    private boolean enabled;
    /**
     * Time at which all three conditions first held together, or -1 while they do not.
     */
    private long satisfyStart = -1;
    private long lastRemind;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable checkRunnable = new Runnable() {
        @Override public void run() {
            if (!enabled) return;
            try { check(); } catch (Throwable t) { SafeWalkInit.diag("remind check: " + t); }
            // The runnable reposts itself, so the loop ends only when enabled is false at its next
            // run or setEnabled removes it.
            main.postDelayed(this, 1000);
        }
    };

    private LookdownReminder(Context c, SensorManager unused) {
        ctx = c.getApplicationContext();
        pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
    }

    public static void init(Context c, SensorManager sm) {
        if (inst == null) inst = new LookdownReminder(c, sm);
    }

    public static void setEnabled(boolean on) {
        if (inst == null) return;
        // Ignoring an unchanged state keeps a second post from starting a parallel loop.
        if (on == inst.enabled) return;
        inst.enabled = on;
        inst.satisfyStart = -1;
        // Drops a run still queued from before a quick off/on, so only one loop runs.
        inst.main.removeCallbacks(inst.checkRunnable);
        if (on) inst.main.post(inst.checkRunnable);
    }

    private void check() {
        boolean walking = WalkDetector.isWalking();
        boolean screenOn = pm != null && pm.isInteractive();
        boolean headDown = WalkDetector.isHeadDown();
        long now = System.currentTimeMillis();

        if (walking && screenOn && headDown) {
            if (satisfyStart < 0) satisfyStart = now;
            // Re-reads the file on each qualifying tick, so a changed lookdown_sec applies without
            // a restart.
            Config.reload();
            // With lookdown_sec set to 3 and conditions starting at t=0, this fires on the first
            // tick at or after 3000 ms, then the timer restarts.
            if (now - satisfyStart >= Config.lookdownSec * 1000L) {
                showReminder();
                satisfyStart = -1;
            }
        } else {
            satisfyStart = -1;
        }

        // 调试日志
        SafeWalkInit.diag("remind: walking=" + walking + " screen=" + screenOn
                + " headDown=" + headDown
                + " satisfy=" + (satisfyStart < 0 ? "-" : (now - satisfyStart) / 1000) + "s");
    }

    private void showReminder() {
        long now = System.currentTimeMillis();
        if (now - lastRemind < 20_000) return;  // 防刷：最少 20s 一次
        lastRemind = now;
        try {
            Toast.makeText(ctx, "看路！走路时请留意四周", Toast.LENGTH_LONG).show();
        } catch (Throwable t) {
            SafeWalkInit.diag("reminder toast: " + t);
        }
    }
}
