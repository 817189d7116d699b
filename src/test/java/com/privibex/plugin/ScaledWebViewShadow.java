package com.privibex.plugin;

import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView has no page scale (0); a device's starts at the display density.
 */
@Implements(WebView.class)
public class ScaledWebViewShadow extends ShadowWebView {
    @Implementation
    protected float getScale() {
        return RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
    }
}
