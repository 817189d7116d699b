// Stand-in for the AdColony ad SDK, which no registry here serves: configure and request an interstitial.
package com.adcolony.sdk;

import android.app.Activity;

public final class AdColony {
    private static String appId;

    private AdColony() {
    }

    /** Configures the SDK for an app and its zones. */
    public static boolean configure(Activity activity, AdColonyAppOptions appOptions, String app, String... zones) {
        appId = app;
        return true;
    }

    /** Requests an interstitial for a zone; the filled ad goes to the listener. */
    public static boolean requestInterstitial(String zone, AdColonyInterstitialListener listener, AdColonyAdOptions adOptions) {
        if (appId == null) {
            return false;
        }
        listener.onRequestFilled(new AdColonyInterstitial(listener));
        return true;
    }
}
