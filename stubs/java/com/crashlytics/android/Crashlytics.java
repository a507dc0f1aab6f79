// Stand-in for the Crashlytics SDK, which no registry serves: logException writes the throwable
// to the log instead of sending a crash report.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logException", throwable);
    }
}
