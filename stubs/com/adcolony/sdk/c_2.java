// Stand-in for the AdColony ad SDK: the options of an ad request.
package com.adcolony.sdk;

public final class c_2 {
    private o_2 userOptions;

    public c_2 a(o_2 options) {
        this.userOptions = options;
        return this;
    }
}
