// Stand-in for the AdColony ad SDK: a filled interstitial, shown once.
package com.adcolony.sdk;

public final class AdColonyInterstitial {
    private final AdColonyInterstitialListener listener;
    private boolean expired;

    AdColonyInterstitial(AdColonyInterstitialListener listener) {
        this.listener = listener;
    }

    /** Shows the ad: it opens, then closes, and can't be shown again. */
    public boolean show() {
        if (expired) {
            return false;
        }
        expired = true;
        listener.onOpened(this);
        listener.onClosed(this);
        return true;
    }

    /** Whether the ad was shown already. */
    public boolean isExpired() {
        return expired;
    }
}
