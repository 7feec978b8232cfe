/*
 * Fixed build constants; as static final strings and booleans they are inlined where used.
 */
package app.analytics;

public final class BuildInfo {
    public static final boolean debug = false;
    public static final String version = "0.2.0_jqpay";
    public static final String packageName = "com.miremex.pro";
    public static final String buildType = "release";
}
