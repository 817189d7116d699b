// Stand-in for the AdColony ad SDK: a filled interstitial, shown once.
package com.adcolony.sdk;

public final class k_2 {
    private final l_2 listener;
    private boolean expired;

    k_2(l_2 listener) {
        this.listener = listener;
    }

    /** Shows the ad: it opens, then closes, and can't be shown again. */
    public boolean J() {
        if (expired) {
            return false;
        }
        expired = true;
        listener.h(this);
        listener.d(this);
        return true;
    }

    /** Whether the ad was shown already. */
    public boolean x() {
        return expired;
    }
}
