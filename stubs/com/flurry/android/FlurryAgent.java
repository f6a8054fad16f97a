// Stands in for the Flurry analytics SDK: events go to the Android log, not to a service.
package com.flurry.android;

import android.util.Log;

public class FlurryAgent {
    public static void logEvent(String eventName) {
        Log.i("FlurryAgent", eventName);
    }
}
