/*
 * Stand-in for Firebase Crashlytics, which the registries here don't serve: only the members the
 * app calls. It sends nothing; what it is given is written to the log, and it holds no reports.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {}

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void recordException(Throwable throwable) {
        Log.w(TAG, "exception", throwable);
    }

    public void log(String message) {
        Log.i(TAG, message);
    }

    public void setCustomKey(String key, String value) {
        Log.d(TAG, key + "=" + value);
    }

    public void setCustomKey(String key, boolean value) {
        setCustomKey(key, String.valueOf(value));
    }

    public void setCustomKey(String key, int value) {
        setCustomKey(key, String.valueOf(value));
    }

    public void setUserId(String id) {
        Log.d(TAG, "user " + id);
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        Log.d(TAG, "collection enabled " + enabled);
    }

    public Task<Boolean> checkForUnsentReports() {
        return Tasks.forResult(false);
    }

    public void sendUnsentReports() {
        Log.d(TAG, "no reports to send");
    }
}
