// Stand-in for the LSPosed/Xposed framework API, a host program that no registry here serves:
// only what SafeWalk calls. The host fills a LoadPackageParam for each package it loads.
package de.robv.android.xposed.callbacks;

public final class XC_LoadPackage {
    private XC_LoadPackage() {}

    public static final class LoadPackageParam {
        public String packageName;
        public String processName;
        public ClassLoader classLoader;
    }
}
