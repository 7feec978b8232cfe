/*
 * Shares one Handler bound to the main looper, so posted work runs on the UI thread.
 */
package app.analytics;

import android.os.Handler;
import android.os.Looper;

public class MainHandler {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static Handler getHandler() {
        return handler;
    }
}
