/*
 * Loads the module as LSPosed would, from the class named in assets/xposed_init, and checks that
 * it starts SafeWalkCore only for SystemUI. There, start-up polls ActivityThread for the
 * application and gives up after 61 tries. A hook on SystemUIApplication.onCreate, kept in the
 * stub's HOOKS map, is a second way in that starts the core only once. diag appends to a log file
 * only when debug is on.
 */
package io.github.alranex.safewalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.ActivityThread;

import com.android.systemui.SystemUIApplication;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.file.Files;

public class SafeWalkInitTest extends SafeWalkTestBase {

    /** As LSPosed does: the class named in assets/xposed_init, loaded for one package. */
    private void load(String pkg) throws Throwable {
        String entry;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(app.getAssets().open("xposed_init")))) {
            entry = r.readLine().trim();
        }
        XC_LoadPackage.LoadPackageParam lp = new XC_LoadPackage.LoadPackageParam();
        lp.packageName = lp.processName = pkg;
        // The module finds classes such as SystemUIApplication through this loader.
        lp.classLoader = getClass().getClassLoader();
        ((IXposedHookLoadPackage) Class.forName(entry).getDeclaredConstructor().newInstance())
                .handleLoadPackage(lp);
    }

    @Test
    public void startsTheCoreInSystemUiOnly() throws Throwable {
        conf("enable=true\nwalk_mode=true\n");
        // For another package nothing is hooked and no app context is set, even after 3 s.
        load("com.android.settings");
        idle(3);
        assertNull(SafeWalkCore.getAppContext());
        assertTrue(XposedHelpers.HOOKS.isEmpty());

        load("com.android.systemui");
        idle(3);
        assertSame(app, SafeWalkCore.getAppContext());
        // Within 3 s the core found the application and showed the overlay, since the file has
        // walk_mode on.
        assertTrue(CameraOverlay.isShown());
    }

    @Test
    public void pollingGivesUpAfter61TriesAndTheOnCreateHookStartsTheCoreOnce() throws Throwable {
        ActivityThread thread = ActivityThread.currentActivityThread();
        // With mInitialApplication null, ActivityThread reports no application, so each poll
        // fails.
        ReflectionHelpers.setField(thread, "mInitialApplication", null);
        try {
            load("com.android.systemui");
            idle(20);
            // After 61 failed tries in 20 s polling stops. Putting the application back afterwards
            // does not restart it.
            assertEquals(61, (int) ReflectionHelpers.getStaticField(SafeWalkCore.class, "initRetry"));
            ReflectionHelpers.setField(thread, "mInitialApplication", app);
            idle(1);
            assertNull(SafeWalkCore.getAppContext());
        } finally {
            ReflectionHelpers.setField(thread, "mInitialApplication", app);
        }

        Method onCreate = SystemUIApplication.class.getDeclaredMethod("onCreate");
        // The stub only records the hook, so its protected afterHookedMethod is called by hand
        // through reflection.
        XC_MethodHook hook = XposedHelpers.HOOKS.get(onCreate).get(0);
        Method after = XC_MethodHook.class.getDeclaredMethod("afterHookedMethod", XC_MethodHook.MethodHookParam.class);
        after.setAccessible(true);
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        param.thisObject = app;
        after.invoke(hook, param);
        assertSame(app, SafeWalkCore.getAppContext());
        // A later onCreate on another instance leaves the first application in place: the core
        // starts once.
        param.thisObject = new SystemUIApplication();
        after.invoke(hook, param);
        assertSame(app, SafeWalkCore.getAppContext());
    }

    @Test
    public void diagAppendsToTheLogOnlyWithDebug() throws Exception {
        // The log path is fixed; its bytes are saved first and written back, or the file deleted,
        // afterwards.
        File log = new File("/data/local/tmp/safewalk_diag.log");
        byte[] before = log.exists() ? Files.readAllBytes(log.toPath()) : null;
        try {
            conf("debug=false\n");
            Config.reload();
            SafeWalkInit.diag("quiet");
            conf("debug=true\n");
            Config.reload();
            SafeWalkInit.diag("loud");
            String text = read(log);
            assertFalse(text.contains("[safe] quiet"));
            // Only the debug line is appended, ending in " [safe] loud" after a prefix.
            assertTrue(text.endsWith(" [safe] loud\n"));
        } finally {
            // Config.debug is static, so it is turned off again for later tests.
            Config.debug = false;
            if (before == null) log.delete();
            else Files.write(log.toPath(), before);
        }
    }
}
