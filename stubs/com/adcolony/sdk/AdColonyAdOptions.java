// Stand-in for the AdColony ad SDK: the options of an ad request.
package com.adcolony.sdk;

public final class AdColonyAdOptions {
    private AdColonyUserMetadata userMetadata;

    public AdColonyAdOptions setUserMetadata(AdColonyUserMetadata metadata) {
        this.userMetadata = metadata;
        return this;
    }
}
