/*
 * Reads and writes typed values in a single private SharedPreferences file named "config", opened
 * from whatever Context the caller passes. Each write, remove or clear commits with apply(), which
 * updates the in-memory values at once and writes to disk in the background, so a read straight
 * after a put sees the new value. Getter overloads without a default fall back to 0, false or "",
 * so a missing key cannot be told apart from a stored zero, false or empty string.
 */
package app.base;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {


    public static float getFloat(Context context, String key) {
        // The literal 0 widens to 0f, so a missing key reads as 0.0.
        return getFloat(context, key, 0);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        getPrefs(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultVal) {
        return getPrefs(context).getBoolean(key, defaultVal);
    }

    public static void putString(Context context, String key, String value) {
        getPrefs(context).edit().putString(key, value).apply();
    }

    public static void putInt(Context context, String key, int value) {
        getPrefs(context).edit().putInt(key, value).apply();
    }

    /**
     * A null default is returned as null when the key is absent.
     */
    public static String getString(Context context, String key, String defaultVal) {
        return getPrefs(context).getString(key, defaultVal);
    }

    /**
     * Removing an absent key is a no-op.
     */
    public static void remove(Context context, String key) {
        getPrefs(context).edit().remove(key).apply();
    }

    public static void putLong(Context context, String key, long value) {
        getPrefs(context).edit().putLong(key, value).apply();
    }

    public static int getInt(Context context, String key) {
        return getInt(context, key, 0);
    }

    public static long getLong(Context context, String key) {
        return getLong(context, key, 0);
    }

    public static float getFloat(Context context, String key, float defaultVal) {
        return getPrefs(context).getFloat(key, defaultVal);
    }

    public static void putFloat(Context context, String key, float value) {
        getPrefs(context).edit().putFloat(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key) {
        return getBoolean(context, key, false);
    }


    public static String getString(Context context, String key) {
        return getString(context, key, "");
    }


    /**
     * Android returns the same SharedPreferences instance for the same name within a process, so
     * every helper here shares one store no matter which Context is passed.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    public static int getInt(Context context, String key, int defaultVal) {
        // Reading a key stored under another type, such as a string written by putString, throws
        // ClassCastException instead of returning the default.
        return getPrefs(context).getInt(key, defaultVal);
    }

    public static long getLong(Context context, String key, long defaultVal) {
        return getPrefs(context).getLong(key, defaultVal);
    }

    /**
     * Removes every key in "config", not just the ones this class wrote.
     */
    public static void clear(Context context) {
        getPrefs(context).edit().clear().apply();
    }


}
