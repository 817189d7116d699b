// Stand-in for the AdColony ad SDK, which no registry here serves: configure and request an interstitial.
package com.adcolony.sdk;

import android.app.Activity;

public final class b_2 {
    private static String appId;

    private b_2() {
    }

    /** Configures the SDK for an app and its zones. */
    public static boolean i(Activity activity, g_2 appOptions, String app, String... zones) {
        appId = app;
        return true;
    }

    /** Requests an interstitial for a zone; the filled ad goes to the listener. */
    public static boolean o(String zone, l_2 listener, c_2 adOptions) {
        if (appId == null) {
            return false;
        }
        listener.i(new k_2(listener));
        return true;
    }
}
