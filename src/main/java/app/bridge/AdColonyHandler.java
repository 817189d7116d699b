package app.bridge;

import android.app.Activity;
import android.text.TextUtils;

import com.adcolony.sdk.b_2;
import com.adcolony.sdk.c_2;
import com.adcolony.sdk.k_2;
import com.adcolony.sdk.l_2;

import java.util.List;

import json.ApiManager;

import kotlin.collections.ArraysKt;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class AdColonyHandler extends ApiManager {
    private static final List<String> keys;
    private k_2 interstitial;
    private final l_2 listener;
    private c_2 options;
    private final String name;
    private final Activity activity;
    private String callbackId;

    public static final AdColonyCompanion Companion;

    public AdColonyHandler(Activity mActivity) {
        super();
        this.activity = mActivity;
        this.name = "adcolony";
        this.callbackId = "";
        this.listener = new l_2() {
            @Override
            public void d(k_2 ad) {
                if (!TextUtils.isEmpty(AdColonyHandler.this.callbackId)) {
                    AdColonyHandler.this.activity.runOnUiThread(() -> {
                        AdColonyHandler.this.getCallback().onEvent(AdColonyHandler.this.callbackId, "finished");
                    });
                }
            }

            @Override
            public void h(k_2 ad) {
                if (!TextUtils.isEmpty(AdColonyHandler.this.callbackId)) {
                    AdColonyHandler.this.activity.runOnUiThread(() -> {
                        AdColonyHandler.this.getCallback().onEvent(AdColonyHandler.this.callbackId, "started");
                    });
                }
            }

            @Override
            public void i(k_2 adColonyInterstitial) {
                AdColonyHandler.this.interstitial = adColonyInterstitial;
                if (!TextUtils.isEmpty(AdColonyHandler.this.callbackId)) {
                    AdColonyHandler.this.activity.runOnUiThread(() -> {
                        AdColonyHandler.this.getCallback().onEvent(AdColonyHandler.this.callbackId, "filled");
                    });
                }
            }
        };
        boolean b = "@custom.adcolony.app@".length() == 0;
        if (!b) {
            b = "@custom.adcolony.zone@".length() == 0;
            if (!b) {
                b_2.i(mActivity, new com.adcolony.sdk.g_2(), "@custom.adcolony.app@", "@custom.adcolony.zone@");
                com.adcolony.sdk.o_2 appOptions = new com.adcolony.sdk.o_2();
                this.options = new c_2().a(appOptions);
            }
        }
    }

    static {
        List<String> asList = ArraysKt.asList(new String[]{"show", "callback"});
        keys = asList;
        Companion = new AdColonyCompanion(null);
    }

    @Override
    public String handleGet(String key, String value) {
        String result;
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
        return key == null || keys.contains(key);
    }

    @Override
    public List<String> getMethods() {
        return keys;
    }

    @Override
    public void onResume() {
        if (this.interstitial != null) {
            if (!this.interstitial.x()) {
                return;
            }
        }

        b_2.o("@custom.adcolony.zone@", this.listener, this.options);
    }

    private void showInterstitial() {
        if (this.interstitial != null) {
            this.interstitial.J();
        }
    }

    @Override
    public void handleSet(String key, String value) {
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
