// Stand-in for an AppLovin MAX error (com.applovin.mediation.MaxError).
package com.applovin.mediation;

public class MaxError {
    private final int code;
    private final String message;

    public MaxError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getAdLoadFailureInfo() {
        return "stand-in network: " + message;
    }

    /**
     * A fixed string; the library returns a MaxAdWaterfallInfo object.
     */
    public String getWaterfall() {
        return "stand-in waterfall";
    }
}
