// Stand-in for the AdColony ad SDK: the interstitial listener (filled, opened, closed).
package com.adcolony.sdk;

public abstract class AdColonyInterstitialListener {
    /** The interstitial was closed. */
    public void onClosed(AdColonyInterstitial ad) {
    }

    /** The interstitial was opened. */
    public void onOpened(AdColonyInterstitial ad) {
    }

    /** The request was filled. */
    public abstract void onRequestFilled(AdColonyInterstitial ad);
}
