// Stands in for the Facebook SDK's AppEventsLogger, which the app only creates: it reports to no
// service.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {
    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }
}
