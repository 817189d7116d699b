// Stand-in for the AdColony ad SDK: the user metadata of an ad request.
package com.adcolony.sdk;

public final class AdColonyUserMetadata {
}
