// Stand-in for the AdColony ad SDK: the app options given to configure.
package com.adcolony.sdk;

public final class AdColonyAppOptions {
}
