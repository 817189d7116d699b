/*
 * Drives ExWebView through key, joystick and script entry points. It checks the JavaScript it
 * writes to its log, what it loads, its background colour and its invalidation. Scripts are read
 * back through AppTest.scripts(), so each assertion looks at what the latest call added.
 */
package com.privibex.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class ExWebViewTest extends AppTest {
    /**
     * The script most recently sent to the page. This throws if nothing has been sent yet.
     */
    private String lastScript() {
        return scripts().get(scripts().size() - 1);
    }

    @Test
    public void keysBecomeKeydownEventsWithDomCodes() {
        // Key 0 becomes a keydown event with keyCode 48 and key "0". The event's own keyCode is
        // deleted first so that it can be redefined.
        assertTrue(webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0)));
        assertEquals("var e = new KeyboardEvent('keydown',{bubbles: true}); delete e.keyCode;"
                + "Object.defineProperty(e, 'keyCode', {'value': 48}); Object.defineProperty(e, 'key', {'value': \"0\"}); "
                + "document.body.dispatchEvent(e);", lastScript());
        webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertTrue(lastScript().contains("'keyCode', {'value': 8}); Object.defineProperty(e, 'code', {'value': \"Backspace\"})"));
        // The eighth constructor argument is the scan code, and it appears in the script as
        // scanCode 77.
        webView.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, 0, 0, 0, 0, 77));
        assertTrue(lastScript().contains("Object.defineProperty(e, 'scanCode', {'value': 77});"));

        // A key-up is still reported as handled, but neither it nor DPAD_UP adds a script.
        int sent = scripts().size();
        assertTrue(webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0)));
        webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals(sent, scripts().size());
    }

    /**
     * A one-pointer joystick ACTION_MOVE carrying stick X/Y and hat X. The time value drives the
     * rate limiting in the test below.
     */
    private static MotionEvent stick(long time, float x, float y, float hatX) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_X, x);
        coords.setAxisValue(MotionEvent.AXIS_Y, y);
        coords.setAxisValue(MotionEvent.AXIS_HAT_X, hatX);
        return MotionEvent.obtain(0, time, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] {properties},
                new MotionEvent.PointerCoords[] {coords}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_JOYSTICK, 0);
    }

    @Test
    public void joystickMovesBecomeArrowKeysAtMostOnceIn200Ms() {
        List<Integer> keys = new ArrayList<>();
        Window.Callback activityCallback = activity.getWindow().getCallback();
        // Wraps the window callback so that each key-down reaching the activity is recorded, then
        // forwards every call unchanged.
        activity.getWindow().setCallback((Window.Callback) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {Window.Callback.class}, (proxy, method, args) -> {
                    if (method.getName().equals("dispatchKeyEvent") && ((KeyEvent) args[0]).getAction() == KeyEvent.ACTION_DOWN) {
                        keys.add(((KeyEvent) args[0]).getKeyCode());
                    }
                    return method.invoke(activityCallback, args);
                }));
        controller.windowFocusChanged(true);
        // Trace: at 1000 ms, x = 0.9 gives RIGHT. At 1100 ms the move falls within 200 ms and is
        // dropped. At 1300 ms, y = -0.8 gives UP. At 1600 ms, (0.5, 0.5) adds no key. At 1650 ms,
        // hat -1 gives LEFT, 350 ms after the last key. Every event still reports as handled.
        assertTrue(webView.dispatchGenericMotionEvent(stick(1000, 0.9f, 0.1f, 0)));
        assertTrue(webView.dispatchGenericMotionEvent(stick(1100, -0.9f, 0, 0)));
        assertTrue(webView.dispatchGenericMotionEvent(stick(1300, 0.2f, -0.8f, 0)));
        assertTrue(webView.dispatchGenericMotionEvent(stick(1600, 0.5f, 0.5f, 0)));
        assertTrue(webView.dispatchGenericMotionEvent(stick(1650, 0, 0, -1)));
        // The recorded keys are checked only after the main looper runs its queued work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_LEFT), keys);
    }

    @Test
    public void scriptsTransparencyInvalidateAndAssets() {
        // Strings are escaped as JSON literals and the plain Object argument is left out, so the
        // call ends at 2.5.
        webView.onEvent("onThing", 1, "say \"hi\"\n", true, 2.5, new Object());
        assertEquals("javascript: (function() {onThing(1, \"say \\\"hi\\\"\\n\", true, 2.5);})();",
                shadowOf(webView).getLastLoadedUrl());
        // The message name becomes the event type, and the remaining arguments become the detail
        // array.
        webView.onMessage("update", "progress", 5);
        assertEquals("var e = new CustomEvent(\"update\", { 'detail': [ \"progress\", 5 ] }); document.body.dispatchEvent(e);", lastScript());

        webView.setTransparent(true);
        assertEquals(0, shadowOf(webView).getBackgroundColor());
        webView.setTransparent(false);
        assertEquals(0xFF000000, shadowOf(webView).getBackgroundColor());

        shadowOf(webView).clearWasInvalidated();
        // The invalidate runs 300 ms later. At 299 ms it has not happened yet, and one more
        // millisecond triggers it.
        webView.postInvalidate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(299));
        assertFalse(shadowOf(webView).wasInvalidated());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(shadowOf(webView).wasInvalidated());

        webView.loadAsset("index.html");
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
    }
}
