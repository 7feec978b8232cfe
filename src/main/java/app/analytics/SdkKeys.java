/*
 * Preference key names shared by the code that reads and writes SDK settings and IDs.
 */
package app.analytics;

public class SdkKeys {
    public static final String logEnableKey = "log_enable";
    public static final String googleAdvertisementKey = "googleAdvertisement";
    public static final  String adjustAdidKey = "adjust_adid";
    public static final  String timeMillisKey = "timeMillis";
}
