// Stand-in for AppLovin's SDK configuration (com.applovin.sdk.AppLovinSdkConfiguration): the
// country code comes from the device locale.
package com.applovin.sdk;

import java.util.Locale;

public class AppLovinSdkConfiguration {
    private final String countryCode = Locale.getDefault().getCountry();

    public String getCountryCode() {
        return countryCode;
    }
}
