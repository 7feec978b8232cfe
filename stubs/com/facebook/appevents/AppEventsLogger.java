// Stand-in for Facebook's app events logger (com.facebook.appevents.AppEventsLogger): events and
// purchases are written to the log as "Facebook".
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        Log.i("Facebook", "logEvent " + eventName);
    }

    public void logPurchase(BigDecimal amount, Currency currency, Bundle parameters) {
        Log.i("Facebook", "logPurchase " + amount + " " + currency.getCurrencyCode() + " "
                + (parameters == null ? "" : parameters.getString("fb_content_id")));
    }
}
