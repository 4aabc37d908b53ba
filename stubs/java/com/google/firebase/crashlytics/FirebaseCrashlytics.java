// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), which the registry
// doesn't serve. Nothing is sent anywhere: recorded exceptions go to logcat while collection is
// enabled.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();
    private volatile boolean collectionEnabled = true;

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public boolean isCrashlyticsCollectionEnabled() {
        return collectionEnabled;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        this.collectionEnabled = enabled;
    }

    public void deleteUnsentReports() {
    }

    public void recordException(Throwable throwable, CustomKeysAndValues keysAndValues) {
        if (collectionEnabled)
            Log.e("Crashlytics", "non-fatal " + keysAndValues.values, throwable);
    }
}
