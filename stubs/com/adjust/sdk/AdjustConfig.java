// Stand-in for Adjust's configuration (com.adjust.sdk.AdjustConfig): keeps what the app sets.
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    final String appToken;
    final String environment;
    boolean needsCost;
    LogLevel logLevel;
    OnAttributionChangedListener attributionListener;

    /**
     * Unlike Adjust's config, this ignores the context and validates nothing.
     */
    public AdjustConfig(Context context, String appToken, String environment) {
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setNeedsCost(boolean needsCost) {
        this.needsCost = needsCost;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public void setOnAttributionChangedListener(OnAttributionChangedListener listener) {
        this.attributionListener = listener;
    }
}
