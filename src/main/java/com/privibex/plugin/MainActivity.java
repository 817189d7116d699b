/*
 * Hosts the portal page in a web view and exposes one JsBridge object to it, under the name
 * JsBridge, holding ten managers. onCreate adds every manager, enables JavaScript, asks for
 * storage and call permissions, calls createAll, and then loads the address built from AppConfig.
 * Later lifecycle and configuration events go to the bridge's resumeAll, pauseAll, stopAll,
 * destroyAll and configChangedAll calls. Back presses are settled by the system bridge's canFinish
 * flag.
 */
package com.privibex.plugin;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.google.android.exoplayer2.ui.PlayerView;

import java.util.Arrays;

import app.bridge.AdColonyHandler;
import app.bridge.DeviceHandler;
import app.bridge.FilesHandler;
import app.bridge.NetworkPlugin;
import app.bridge.PackagesHandler;
import app.bridge.PlayerBridge;
import app.bridge.RequestBridge;
import app.bridge.SettingsHandler;
import app.bridge.WebViewBridge;
import app.bridge.WebViewPlugin;
import app.util.SystemUtils;
import app.util.ViewportFixer;
import json.AppConfig;
import json.JsBridge;

/**
 * The start: shows the portal page in ExWebView and hands it the bridge to every manager.
 */
public final class MainActivity extends Activity {
    private ExWebView webView;
    private View loadingView;
    private JsBridge jsBridge;
    private WebViewBridge systemBridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ViewportFixer.Companion.attach(this);
        webView = findViewById(R.id.webview);
        loadingView = findViewById(R.id.loading_view);
        // Kept in a field because onBackPressed reads its canFinish flag, and it is also added to
        // the bridge as a manager below.
        systemBridge = new WebViewBridge(this, webView);

        jsBridge = new JsBridge(webView);
        jsBridge.addManager(new AdColonyHandler(this));
        jsBridge.addManager(new DeviceHandler(this));
        jsBridge.addManager(new FilesHandler());
        jsBridge.addManager(new PackagesHandler(this));
        jsBridge.addManager(new SettingsHandler());
        jsBridge.addManager(new NetworkPlugin(this));
        jsBridge.addManager(new PlayerBridge(this, webView, (PlayerView) findViewById(R.id.player_view)));
        jsBridge.addManager(new RequestBridge(this));
        jsBridge.addManager(systemBridge);
        jsBridge.addManager(new WebViewPlugin(findViewById(R.id.extend)));
        // JavaScript is enabled and the interface added before loadUrl, so the page can reach
        // window.JsBridge when it first runs.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(jsBridge, "JsBridge");

        SystemUtils.instance.requestPermissions(this, Arrays.asList(
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.CALL_PHONE"), 1);
        // Runs after all managers have been added and before the page starts loading.
        jsBridge.createAll();

        AppConfig config = AppConfig.instance;
        webView.loadUrl(config.getScheme() + "://" + config.getHost() + "/" + config.getPath());
    }

    /**
     * Any value other than landscape or portrait gives orientation back to the system. A null
     * value throws in the String switch.
     */
    public void applyOrientation(String orientation) {
        switch (orientation) {
            case "landscape":
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
            case "portrait":
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                break;
            default:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    public void showLoadingView() {
        loadingView.setVisibility(View.VISIBLE);
    }

    public void hideLoadingView() {
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // The page decides whether back leaves the app; otherwise the key is the page's.
        if (systemBridge.getCanFinish()) {
            super.onBackPressed();
        } else {
            webView.sendKeyDownCode(KeyEvent.KEYCODE_BACK);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Managers are resumed after the superclass call and paused after it too, so they see the
        // activity already running on resume and still running on pause.
        jsBridge.resumeAll();
    }

    @Override
    protected void onPause() {
        // Managers are paused before super.onPause, while the activity is still fully active.
        jsBridge.pauseAll();
        super.onPause();
    }

    @Override
    protected void onStop() {
        jsBridge.stopAll();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // destroyAll runs before super.onDestroy, so managers are torn down while the activity is
        // still intact.
        jsBridge.destroyAll();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Managers receive the new configuration after the activity has applied it.
        jsBridge.configChangedAll(newConfig);
    }
}
