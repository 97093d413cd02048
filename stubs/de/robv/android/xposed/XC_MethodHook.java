// Stand-in for the LSPosed/Xposed framework API, a host program that no registry here serves:
// only what SafeWalk calls. The host calls afterHookedMethod once the hooked method returns.
package de.robv.android.xposed;

public abstract class XC_MethodHook {
    protected void afterHookedMethod(MethodHookParam param) throws Throwable {}

    public static final class MethodHookParam {
        public Object thisObject;
    }
}
