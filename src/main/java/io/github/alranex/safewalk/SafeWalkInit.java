/*
 * Xposed entry point that acts only when loaded into the SystemUI package. It hooks
 * SystemUIApplication.onCreate to hand the application to SafeWalkCore, and also starts
 * SafeWalkCore's polling init right away. Whichever path supplies a Context first is kept. diag is
 * the debug logger the other classes share.
 */
package io.github.alranex.safewalk;

import android.content.Context;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.io.FileOutputStream;

public final class SafeWalkInit implements IXposedHookLoadPackage {

    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) {
        if (!"com.android.systemui".equals(lpparam.packageName)) return;
        diag("injected into SystemUI process=" + lpparam.processName);

        try {
            Class<?> appCls = XposedHelpers.findClassIfExists(
                    "com.android.systemui.SystemUIApplication", lpparam.classLoader);
            // If the class is absent, only the polling path below can initialise the core.
            if (appCls != null) {
                XposedHelpers.findAndHookMethod(appCls, "onCreate",
                        new XC_MethodHook() {
                    @Override protected void afterHookedMethod(MethodHookParam param) {
                        Object self = param.thisObject;
                        diag("onCreate fired -> " +
                                (self == null ? "null" : self.getClass().getName()));
                        if (self instanceof Context) {
                            SafeWalkCore.initWithApplication((Context) self);
                        }
                    }
                });
                diag("hooked SystemUIApplication.onCreate");
            } else {
                diag("SystemUIApplication class not found");
            }
            // Called regardless of the hook, so initialisation still happens when onCreate is not
            // hooked or has already run.
            SafeWalkCore.init();
        } catch (Throwable t) { diag("handleLoadPackage err: " + t); }
    }

    /**
     * Does nothing unless Config.debug is true. Otherwise it appends one timestamped line to each
     * of two files, and a failure on one path does not stop the other.
     */
    public static void diag(String msg) {
        if (!Config.debug) return;
        String line = System.currentTimeMillis() + " [safe] " + msg + "\n";
        for (String p : new String[]{ "/sdcard/Download/safewalk_diag.log", "/data/local/tmp/safewalk_diag.log" }) {
            try (FileOutputStream fos = new FileOutputStream(p, true)) {
                fos.write(line.getBytes());
            } catch (Throwable ignored) {}
        }
    }
}
