/*
 * Tests SafeWalkCore's periodic tick in a process where a shadow ActivityTaskManager reports a
 * chosen package in front. The tick re-reads the file when its mtime changes, and hides the
 * overlay while an avoided app is in front. It also keeps automatic walk mode off for 90 s after
 * such an app. Screen broadcasts stop and restart both the sensors and the overlay.
 */
package io.github.alranex.safewalk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityTaskManager;
import android.app.IActivityTaskManager;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;

@Config(shadows = SafeWalkCoreTest.Foreground.class)
public class SafeWalkCoreTest extends SafeWalkTestBase {

    /** The task manager as SystemUI sees it, with the given package in front. */
    @Implements(ActivityTaskManager.class)
    public static class Foreground {
        /**
         * The package reported as the top activity; null makes every proxied call return null, as
         * if no task were known.
         */
        static String top;

        @Implementation
        protected static IActivityTaskManager getService() {
            // Every method of the proxy, whatever its name, answers with a RootTaskInfo whose
            // topActivity is top/top.Main.
            return (IActivityTaskManager) Proxy.newProxyInstance(IActivityTaskManager.class.getClassLoader(),
                    new Class<?>[]{IActivityTaskManager.class}, (proxy, m, args) -> {
                        if (top == null) return null;
                        ActivityTaskManager.RootTaskInfo info = new ActivityTaskManager.RootTaskInfo();
                        info.topActivity = new ComponentName(top, top + ".Main");
                        return info;
                    });
        }
    }

    private void start(String conf) throws Exception {
        // Static, so it is reset here rather than carried over from an earlier test.
        Foreground.top = null;
        conf(conf);
        SafeWalkCore.initWithApplication(app);
        idle(0);
    }

    @Test
    public void tickReloadsTheChangedFileEvery2sAnd5sWhenDisabled() throws Exception {
        start("enable=true\nwalk_mode=true\n");
        assertTrue(CameraOverlay.isShown());
        conf("enable=false\nwalk_mode=true\n");
        idle(2);
        assertFalse(CameraOverlay.isShown());
        // Re-enabling is not seen 2 s later, because a disabled core ticks only every 5 s, but it
        // is seen by 5 s.
        conf("enable=true\nwalk_mode=true\n");
        idle(2);
        assertFalse(CameraOverlay.isShown());
        idle(3);
        assertTrue(CameraOverlay.isShown());
    }

    @Test
    public void anAvoidedAppHidesTheOverlayAndManualWalkModeIgnoresTheCoolDown() throws Exception {
        start("enable=true\nwalk_mode=true\n");
        // The first package is avoided and the overlay hides within a tick. With a package that is
        // not avoided, manual walk mode shows it again at the next tick, with no cool-down.
        Foreground.top = "com.tencent.mm";
        idle(2);
        assertFalse(CameraOverlay.isShown());
        Foreground.top = "com.example.notes";
        idle(2);
        assertTrue(CameraOverlay.isShown());
    }

    @Test
    public void autoWalkNeedsWalkingAndWaits90sAfterAnAvoidedApp() throws Exception {
        start("enable=true\nauto_walk=true\nlookdown=false\n");
        // 3 steps in a window is not walking, so no overlay.
        window(3, STEP, REST);
        idle(2);
        assertFalse(CameraOverlay.isShown());
        // The camera package in front starts the hold. After it leaves, 8 steps count as walking,
        // yet the overlay stays off at 2 s and 88 s and appears by 92 s.
        Foreground.top = "com.android.camera";
        idle(2);
        Foreground.top = null;
        window(8, STEP, REST);
        idle(2);
        assertFalse(CameraOverlay.isShown());
        idle(86);
        assertFalse(CameraOverlay.isShown());
        idle(4);
        assertTrue(CameraOverlay.isShown());
    }

    @Test
    public void screenOffPausesEverythingAndScreenOnReadsTheFileAgain() throws Exception {
        start("enable=true\nwalk_mode=true\n");
        // Screen off hides the overlay and unregisters every sensor listener at once, and 10 s of
        // ticks do not bring it back. Screen on restores both.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(0);
        assertFalse(CameraOverlay.isShown());
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        idle(10);
        assertFalse(CameraOverlay.isShown());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle(0);
        assertTrue(CameraOverlay.isShown());
        assertFalse(shadowOf(sensors).getListeners().isEmpty());
    }
}
