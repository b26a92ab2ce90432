/*
 * Keeps the running Application in a static field so code without a Context can reach it.
 */
package com.android.app;

import android.app.Application;
import android.content.Context;

public class BaseApplication extends Application {
    public static Context app;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
    }
}
