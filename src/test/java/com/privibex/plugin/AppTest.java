package com.privibex.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import json.ApiManager;
import json.JsBridge;

/**
 * The app as its host starts it: MainActivity through its lifecycle, and the bridge it hands the
 * page. Scripts the app sends to the page are read back from ExWebView's log of them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected ExWebView webView;
    protected JsBridge bridge;
    protected HttpServer server;
    protected final List<String> requestBodies = new ArrayList<>();

    @Before
    public void startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
        bridge = (JsBridge) shadowOf(webView).getJavascriptInterface("JsBridge");
        shadowOf(activity).clearNextStartedActivities();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Scripts sent to the page so far. */
    protected static List<String> scripts() {
        List<String> scripts = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TBPlayer/ExWebView")) {
            if (item.msg.startsWith("JS: ")) {
                scripts.add(item.msg.substring(4));
            }
        }
        return scripts;
    }

    /** Lets background work and the main looper run for a while. */
    protected static void idleFor(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Lets the app run until the page has been sent a script that contains the text, five seconds at most. */
    protected static void waitForScript(String text) throws InterruptedException {
        for (int i = 0; i < 100 && scripts().stream().noneMatch(script -> script.contains(text)); i++) {
            idleFor(50);
        }
    }

    /** Serves one answer for every path on 127.0.0.1 and keeps the bodies it is sent. */
    protected String serve(int status, byte[] body) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requestBodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @SuppressWarnings("unchecked")
    protected <T extends ApiManager> T manager(String name) throws Exception {
        Field field = JsBridge.class.getDeclaredField("managers");
        field.setAccessible(true);
        return (T) ((Map<String, ApiManager>) field.get(bridge)).get(name);
    }
}
