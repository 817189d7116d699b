// Stand-in for the AdColony ad SDK: the interstitial listener (filled, opened, closed).
package com.adcolony.sdk;

public abstract class l_2 {
    /** The interstitial was closed. */
    public void d(k_2 ad) {
    }

    /** The interstitial was opened. */
    public void h(k_2 ad) {
    }

    /** The request was filled. */
    public abstract void i(k_2 ad);
}
