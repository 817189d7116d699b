// Stand-in for the AdColony ad SDK: the user options of an ad request.
package com.adcolony.sdk;

public final class o_2 {
}
