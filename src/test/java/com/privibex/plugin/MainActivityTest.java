/*
 * Checks MainActivity's start-up and lifecycle through the app that AppTest builds. It covers the
 * portal URL, the set of bridge managers, the views, the OneSignal app ID, wake lock and receiver
 * handling, fullscreen layout, and player release on destroy.
 */
package com.privibex.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.google.android.exoplayer2.ui.PlayerView;
import com.onesignal.OneSignal;

import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.TreeSet;

public class MainActivityTest extends AppTest {
    @Test
    public void startLoadsThePortalAndHandsTheBridgeAllManagers() throws Exception {
        // This URL is the scheme, host and path that AppConfig supplies.
        assertEquals("https://mw.provider.example/portal/android.html", shadowOf(webView).getLastLoadedUrl());
        // managers() returns a JSON-style array. Stripping brackets and quotes and splitting on
        // commas gives the names, and a TreeSet makes the comparison ignore order.
        assertEquals(new TreeSet<>(Arrays.asList("adcolony", "device", "extend", "files", "network", "packages",
                "player", "request", "settings", "system")),
                new TreeSet<>(Arrays.asList(bridge.managers().replaceAll("[\\[\\]\"]", "").split(","))));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(activity.findViewById(R.id.player_view) instanceof PlayerView);
        assertNotNull(activity.findViewById(R.id.extend_webview));
        assertEquals(View.GONE, activity.findViewById(R.id.loading_view).getVisibility());
        // OneSignal keeps the ID in a private static field, so it is read by reflection.
        Field appId = OneSignal.class.getDeclaredField("appId");
        appId.setAccessible(true);
        assertEquals(activity.getString(R.string.onesignal_app_id), appId.get(null));
    }

    @Test
    public void lifecycleReachesEveryManager() throws Exception {
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // Once this event is set, pause and resume each send the page a script that names the
        // state.
        bridge.set("event", "onPlayer");
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        int receivers = shadowOf(activity.getApplication()).getReceiversForIntent(change).size();

        // Pausing unregisters exactly one connectivity receiver, and resuming registers it again.
        controller.pause();
        assertEquals(receivers - 1, shadowOf(activity.getApplication()).getReceiversForIntent(change).size());
        assertTrue(scripts().get(scripts().size() - 1).contains("\"onPause\""));

        controller.resume();
        assertEquals(receivers, shadowOf(activity.getApplication()).getReceiversForIntent(change).size());
        assertTrue(scripts().get(scripts().size() - 1).contains("\"onResume\""));

        // With fullscreen on, a configuration change stretches the player to the full display
        // width, whatever the 10-pixel video box says.
        bridge.set("fullscreen", "1");
        bridge.set("video", "{\"left\":0,\"top\":0,\"width\":10,\"height\":10}");
        controller.configurationChange(activity.getResources().getConfiguration());
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels,
                activity.<View>findViewById(R.id.player_view).getLayoutParams().width);

        // Reaches through the player manager's wrapper to the ExoPlayer instance, so its release
        // can be checked after destroy.
        Object exoPlayer = ReflectionHelpers.getField(ReflectionHelpers.getField(manager("player"), "player"), "player");
        controller.pause().stop().destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(ReflectionHelpers.getField(exoPlayer, "playerReleased"));
    }
}
