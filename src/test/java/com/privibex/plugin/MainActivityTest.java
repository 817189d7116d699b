package com.privibex.plugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.TreeSet;

import json.JsBridge;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startLoadsThePortalAndHandsTheBridgeAllManagers() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ExWebView webView = activity.findViewById(R.id.webview);
        assertEquals("https://mw.provider.example/portal/android.html", shadowOf(webView).getLastLoadedUrl());
        JsBridge bridge = (JsBridge) shadowOf(webView).getJavascriptInterface("JsBridge");
        assertEquals(new TreeSet<>(Arrays.asList("adcolony", "device", "extend", "files", "network", "packages",
                "player", "request", "settings", "system")),
                new TreeSet<>(Arrays.asList(bridge.managers().replaceAll("[\\[\\]\"]", "").split(","))));
    }
}
