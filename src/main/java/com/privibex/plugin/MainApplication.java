/*
 * Keeps the running Application in a static field once it is created, and sets up OneSignal if the
 * configured id allows it. Companion exposes that instance as a Context and as the source of the
 * default SharedPreferences.
 */
package com.privibex.plugin;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.onesignal.OneSignal;

import kotlin.text.StringsKt;

public final class MainApplication extends Application {

    /**
     * Returns null until onCreate has run.
     */
    public static final MainApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before OneSignal setup, so the Companion accessors work from here on.
        instance = this;
        String str = getString(R.string.onesignal_app_id);
        // OneSignal is set up only when the configured app id holds no "#".
        if (!StringsKt.contains(str, "#", false)) {
            OneSignal.initWithContext(this);
            OneSignal.setAppId(getString(R.string.onesignal_app_id));
        }
    }

    private static MainApplication instance;

    public static final class Companion {

        public final MainApplication getInstance() {
            return MainApplication.getInstance();
        }

        /**
         * Relies on onCreate having stored the instance first.
         */
        public final SharedPreferences getSharedPreferences() {
            return PreferenceManager.getDefaultSharedPreferences(getInstance());
        }

        public final Context getContext() {
            return getInstance();
        }


        private Companion() {
        }



    }

    public static final Companion Companion = new Companion();
}
