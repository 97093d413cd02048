// Stand-in for the LSPosed/Xposed framework API, a host program that no registry here serves:
// only what SafeWalk calls. The host creates the module's entry class and calls this.
package de.robv.android.xposed;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

public interface IXposedHookLoadPackage {
    void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) throws Throwable;
}
