// Stands in for the Amplitude analytics SDK: events go to the Android log, not to a service.
package com.amplitude.api;

import android.util.Log;

public class Amplitude {
    private static final Amplitude instance = new Amplitude();

    public static Amplitude getInstance() {
        return instance;
    }

    public void logEvent(String eventType) {
        Log.i("Amplitude", eventType);
    }
}
