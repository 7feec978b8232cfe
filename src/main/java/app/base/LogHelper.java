/*
 * Process-wide singleton that forwards tagged messages to Android Log at verbose, debug, info or
 * error level. The enabled flag starts false, so every call is dropped until setEnabled(true)
 * runs.
 */
package app.base;

import android.util.Log;

public class LogHelper {

    private static LogHelper INSTANCE = new LogHelper();
    private boolean enabled = false;

    public static LogHelper getInstance() {
        return INSTANCE;
    }

    private LogHelper() {
    }


    public void verbose(String key, String message) {
        if (!isEnabled()) {
            return;
        }
        Log.v(key, message);
    }

    public void error(String key, String message) {
        if (!isEnabled()) {
            return;
        }
        Log.e(key, message);
    }

    public void info(String key, String message) {
        if (!isEnabled()) {
            return;
        }
        Log.i(key, message);
    }

    public void debug(String key, String message) {
        if (!isEnabled()) {
            return;
        }
        Log.d(key, message);
    }

    /**
     * Android Log appends the throwable's stack trace after the message.
     */
    public void debug(String key, String msg, Throwable e) {
        if (!isEnabled()) {
            return;
        }
        Log.d(key, msg, e);
    }

    /**
     * Affects every caller, since all share the one INSTANCE.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }



}
