/*
 * Runs FirebaseInitializer.initialize when the process is created; any exception is logged, not
 * rethrown, so app startup goes on without it.
 */
package com.valritro.app;

import android.util.Log;

import appinit.FirebaseInitializer;

public class Application extends android.app.Application {

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            FirebaseInitializer.initialize(this);
            Log.d("ZentroFCM", "Firebase initialized in Application");
        } catch (Exception e) {
            Log.e("ZentroFCM", "Firebase init failed", e);
        }
    }
}
