/*
 * Wraps an AdColony interstitial ad behind the same key-based get/set/has interface as the other
 * handlers, registered as "adcolony". The constructor configures the SDK and builds the ad
 * options. onResume requests an ad whenever none is cached or the cached one has expired, and the
 * listener stores the filled ad so that a later "show" set can play it. A caller first sets
 * "callback" to an id; from then on, fill, open and close events are reported with that id on the
 * UI thread. Until an ad has been filled, "show" does nothing.
 */
package app.bridge;

import android.app.Activity;
import android.text.TextUtils;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAdOptions;
import com.adcolony.sdk.AdColonyAppOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyUserMetadata;

import java.util.List;

import json.ApiManager;

import kotlin.collections.ArraysKt;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class AdColonyHandler extends ApiManager {
    /**
     * Keys reported by getMethods and accepted by handleHas; shared by all instances.
     */
    private static final List<String> keys;
    /**
     * Last ad delivered by onRequestFilled; null until the first fill and replaced by each later
     * fill.
     */
    private AdColonyInterstitial interstitial;
    private final AdColonyInterstitialListener listener;
    private AdColonyAdOptions options;
    private final String name;
    private final Activity activity;
    /**
     * Id passed back with every ad event; it starts empty, and events are dropped while it is
     * empty.
     */
    private String callbackId;

    public static final AdColonyCompanion Companion;

    public AdColonyHandler(Activity mActivity) {
        super();
        this.activity = mActivity;
        this.name = "adcolony";
        this.callbackId = "";
        // One listener is reused for every request made in onResume, so all events go through the
        // same callbackId check.
        this.listener = new AdColonyInterstitialListener() {
            @Override
            public void onClosed(AdColonyInterstitial ad) {
                if (!TextUtils.isEmpty(AdColonyHandler.this.callbackId)) {
                    // Events are posted to the UI thread before they reach the callback.
                    AdColonyHandler.this.activity.runOnUiThread(() -> {
                        AdColonyHandler.this.getCallback().onEvent(AdColonyHandler.this.callbackId, "finished");
                    });
                }
            }

            @Override
            public void onOpened(AdColonyInterstitial ad) {
                if (!TextUtils.isEmpty(AdColonyHandler.this.callbackId)) {
                    AdColonyHandler.this.activity.runOnUiThread(() -> {
                        AdColonyHandler.this.getCallback().onEvent(AdColonyHandler.this.callbackId, "started");
                    });
                }
            }

            @Override
            public void onRequestFilled(AdColonyInterstitial adColonyInterstitial) {
                // Stored before reporting, so a "show" sent in response to "filled" finds the ad.
                AdColonyHandler.this.interstitial = adColonyInterstitial;
                if (!TextUtils.isEmpty(AdColonyHandler.this.callbackId)) {
                    AdColonyHandler.this.activity.runOnUiThread(() -> {
                        AdColonyHandler.this.getCallback().onEvent(AdColonyHandler.this.callbackId, "filled");
                    });
                }
            }
        };
        // The SDK is configured and options are created only when both the app and zone strings
        // are non-empty; otherwise options stays null.
        boolean b = "@custom.adcolony.app@".length() == 0;
        if (!b) {
            b = "@custom.adcolony.zone@".length() == 0;
            if (!b) {
                AdColony.configure(mActivity, new AdColonyAppOptions(), "@custom.adcolony.app@", "@custom.adcolony.zone@");
                AdColonyUserMetadata metadata = new AdColonyUserMetadata();
                this.options = new AdColonyAdOptions().setUserMetadata(metadata);
            }
        }
    }

    static {
        keys = ArraysKt.asList(new String[]{"show", "callback"});
        Companion = new AdColonyCompanion(null);
    }

    @Override
    public String handleGet(String key, String value) {
        String result;
        // Only "callback" has a readable value; every other key yields the shared empty string.
        if (Intrinsics.areEqual(key, "callback")) {
            result = this.callbackId;
        } else {
            result = getEmptyString();
        }

        return result;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public boolean handleHas(String key, String value) {
        // A null key counts as supported, so a bare existence check on the handler succeeds.
        return key == null || keys.contains(key);
    }

    @Override
    public List<String> getMethods() {
        return keys;
    }

    @Override
    public void onResume() {
        // A non-expired cached ad is kept; a missing or expired one triggers a fresh request for
        // the configured zone.
        if (this.interstitial != null) {
            if (!this.interstitial.isExpired()) {
                return;
            }
        }

        AdColony.requestInterstitial("@custom.adcolony.zone@", this.listener, this.options);
    }

    private void showInterstitial() {
        if (this.interstitial != null) {
            this.interstitial.show();
        }
    }

    @Override
    public void handleSet(String key, String value) {
        // "show" ignores the value, and a null value for "callback" leaves the current id in
        // place.
        if (Intrinsics.areEqual(key, "show")) {
            this.showInterstitial();
        } else if (Intrinsics.areEqual(key, "callback") && value != null) {
            this.callbackId = value;
        }
    }

    public static final class AdColonyCompanion {
        private AdColonyCompanion() {

        }

        public AdColonyCompanion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
