package com.android.systemui;

import android.app.Application;

/** The class of SystemUI's own that the module hooks, as the host process has it. */
public class SystemUIApplication extends Application {
    @Override public void onCreate() {
        super.onCreate();
    }
}
