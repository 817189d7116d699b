/*
 * A WebView that relays native input and plugin callbacks into the loaded page as JavaScript.
 * Every script goes through runJs, which wraps it in a function and loads it as a javascript: URL.
 * Hardware keys listed in keyCodeMap become synthetic keydown events built by JsEventBuilder,
 * while joystick motion is turned into throttled D-pad key presses. Callback events become either
 * a direct function call or a CustomEvent on document.body. Invalidation requests are deferred
 * through a Handler that is created in the constructor and can be swapped later.
 */
package com.privibex.plugin;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Objects;

import json.Callback;
import json.JsEventBuilder;
import json.JsonFormatter;

public final class ExWebView extends WebView implements Callback {
    /**
     * Event time in milliseconds of the last key sent for joystick motion, or 0 so that the next
     * move sends a key at once.
     */
    private long lastEventTime;
    /**
     * Used only to post delayed invalidation; it can be replaced through setMHandler.
     */
    private Handler handler;
    /**
     * Built once in the constructor, so every delayed post uses the same Runnable instance.
     */
    private final Runnable invalidateRunnable;
    private boolean transparent;
    /**
     * Keys present here are consumed by dispatchKeyEvent, and all other keys get default WebView
     * handling.
     */
    private final HashMap<Integer, Integer> keyCodeMap = new HashMap<>();

    public ExWebView(Context context, AttributeSet attrs) {
        super(Objects.requireNonNull(context), attrs);
        // Android key codes mapped to the DOM keyCode values sent to the page.
        keyCodeMap.put(KeyEvent.KEYCODE_0, 48);
        keyCodeMap.put(KeyEvent.KEYCODE_1, 49);
        keyCodeMap.put(KeyEvent.KEYCODE_2, 50);
        keyCodeMap.put(KeyEvent.KEYCODE_3, 51);
        keyCodeMap.put(KeyEvent.KEYCODE_4, 52);
        keyCodeMap.put(KeyEvent.KEYCODE_5, 53);
        keyCodeMap.put(KeyEvent.KEYCODE_6, 54);
        keyCodeMap.put(KeyEvent.KEYCODE_7, 55);
        keyCodeMap.put(KeyEvent.KEYCODE_8, 56);
        keyCodeMap.put(KeyEvent.KEYCODE_9, 57);
        keyCodeMap.put(KeyEvent.KEYCODE_A, 65);
        keyCodeMap.put(KeyEvent.KEYCODE_B, 66);
        keyCodeMap.put(KeyEvent.KEYCODE_C, 67);
        keyCodeMap.put(KeyEvent.KEYCODE_D, 68);
        keyCodeMap.put(KeyEvent.KEYCODE_E, 69);
        keyCodeMap.put(KeyEvent.KEYCODE_F, 70);
        keyCodeMap.put(KeyEvent.KEYCODE_G, 71);
        keyCodeMap.put(KeyEvent.KEYCODE_H, 72);
        keyCodeMap.put(KeyEvent.KEYCODE_I, 73);
        keyCodeMap.put(KeyEvent.KEYCODE_J, 74);
        keyCodeMap.put(KeyEvent.KEYCODE_K, 75);
        keyCodeMap.put(KeyEvent.KEYCODE_L, 76);
        keyCodeMap.put(KeyEvent.KEYCODE_M, 77);
        keyCodeMap.put(KeyEvent.KEYCODE_N, 78);
        keyCodeMap.put(KeyEvent.KEYCODE_O, 79);
        keyCodeMap.put(KeyEvent.KEYCODE_P, 80);
        keyCodeMap.put(KeyEvent.KEYCODE_Q, 81);
        keyCodeMap.put(KeyEvent.KEYCODE_R, 82);
        keyCodeMap.put(KeyEvent.KEYCODE_S, 83);
        keyCodeMap.put(KeyEvent.KEYCODE_T, 84);
        keyCodeMap.put(KeyEvent.KEYCODE_U, 85);
        keyCodeMap.put(KeyEvent.KEYCODE_V, 86);
        keyCodeMap.put(KeyEvent.KEYCODE_W, 87);
        keyCodeMap.put(KeyEvent.KEYCODE_X, 88);
        keyCodeMap.put(KeyEvent.KEYCODE_Y, 89);
        keyCodeMap.put(KeyEvent.KEYCODE_Z, 90);
        keyCodeMap.put(KeyEvent.KEYCODE_COMMA, 188);
        keyCodeMap.put(KeyEvent.KEYCODE_PERIOD, 190);
        keyCodeMap.put(KeyEvent.KEYCODE_ALT_LEFT, 18);
        keyCodeMap.put(KeyEvent.KEYCODE_ALT_RIGHT, 18);
        keyCodeMap.put(KeyEvent.KEYCODE_SHIFT_LEFT, 16);
        keyCodeMap.put(KeyEvent.KEYCODE_SHIFT_RIGHT, 16);
        keyCodeMap.put(KeyEvent.KEYCODE_TAB, 9);
        keyCodeMap.put(KeyEvent.KEYCODE_SPACE, 32);
        keyCodeMap.put(KeyEvent.KEYCODE_ENTER, 13);
        keyCodeMap.put(KeyEvent.KEYCODE_DEL, 46);
        keyCodeMap.put(KeyEvent.KEYCODE_MINUS, 189);
        keyCodeMap.put(KeyEvent.KEYCODE_EQUALS, 187);
        keyCodeMap.put(KeyEvent.KEYCODE_LEFT_BRACKET, 219);
        keyCodeMap.put(KeyEvent.KEYCODE_RIGHT_BRACKET, 221);
        keyCodeMap.put(KeyEvent.KEYCODE_BACKSLASH, 220);
        keyCodeMap.put(KeyEvent.KEYCODE_SEMICOLON, 186);
        keyCodeMap.put(KeyEvent.KEYCODE_APOSTROPHE, 222);
        keyCodeMap.put(KeyEvent.KEYCODE_SLASH, 191);
        // KEYCODE_GRAVE is 68 and maps to that same value.
        keyCodeMap.put(KeyEvent.KEYCODE_GRAVE, 68);
        keyCodeMap.put(KeyEvent.KEYCODE_NUMPAD_0, 96);
        keyCodeMap.put(KeyEvent.KEYCODE_NUMPAD_1, 97);
        keyCodeMap.put(KeyEvent.KEYCODE_NUMPAD_2, 98);
        keyCodeMap.put(KeyEvent.KEYCODE_NUMPAD_3, 99);
        keyCodeMap.put(KeyEvent.KEYCODE_NUMPAD_4, 100);
        keyCodeMap.put(KeyEvent.KEYCODE_NUMPAD_5, 101);
        keyCodeMap.put(KeyEvent.KEYCODE_NUMPAD_6, 102);
        keyCodeMap.put(KeyEvent.KEYCODE_NUMPAD_7, 103);
        keyCodeMap.put(KeyEvent.KEYCODE_NUMPAD_8, 104);
        keyCodeMap.put(KeyEvent.KEYCODE_NUMPAD_9, 105);
        keyCodeMap.put(KeyEvent.KEYCODE_NUMPAD_DIVIDE, 111);
        keyCodeMap.put(KeyEvent.KEYCODE_NUMPAD_MULTIPLY, 106);
        keyCodeMap.put(KeyEvent.KEYCODE_NUMPAD_SUBTRACT, 109);
        keyCodeMap.put(KeyEvent.KEYCODE_NUMPAD_ADD, 107);
        keyCodeMap.put(KeyEvent.KEYCODE_NUMPAD_DOT, 110);
        keyCodeMap.put(KeyEvent.KEYCODE_NUMPAD_ENTER, 13);
        // KEYCODE_UNKNOWN is intercepted too. dispatchKeyEvent sends only its scan code.
        keyCodeMap.put(KeyEvent.KEYCODE_UNKNOWN, 0);
        // The no-argument Handler binds to the current thread's Looper, so the view must be
        // constructed on a thread that has one, usually the UI thread.
        handler = new Handler();
        final ExWebView webView = this;
        invalidateRunnable =  () -> invalidateView(webView);
    }

    /**
     * Sends keyCode to the page as it is, without a lookup in keyCodeMap, so the caller passes a
     * DOM keyCode value.
     */
    public final void sendKeyDownCode(int keyCode) {
        sendKeyDown(keyCode);
    }

    /**
     * Wrapping the script in an immediately invoked function keeps its var declarations, such as e
     * in onMessage, out of the page's global scope; each script is also logged at debug level.
     */
    private final void runJs(String script) {
        Log.d("TBPlayer/ExWebView", "JS: " + script);
        loadUrl("javascript: (function() {" + script + "})();");
    }

    final private static void invalidateView(ExWebView webView) {
        webView.invalidate();
    }

    /**
     * Emits func(args); with the values formatted by JsonFormatter; func is inserted as raw script
     * text, so it must name something callable on the page.
     */
    @Override
    public void onEvent(String func, Object... values) {
        runJs(func + "(" + JsonFormatter.instance.formatValues(values) + ");");
    }

    /**
     * Dispatches a CustomEvent named by event on document.body, with detail as an array of the
     * formatted values, so page listeners read them as e.detail[0], e.detail[1] and so on.
     */
    @Override
    public void onMessage(String event, Object... detail) {
        JsonFormatter formatter = JsonFormatter.instance;
        runJs("var e = new CustomEvent(" + formatter.formatValue(event) + ", { 'detail': [ " + formatter.formatValues(detail) + " ] }); document.body.dispatchEvent(e);");
    }

    /**
     * Records the flag and applies it through Companion, which picks a transparent or black
     * background.
     */
    public final void setTransparent(boolean transparent) {
        this.transparent = transparent;
        Companion.enableTransparency(this, transparent);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent motionEvent) {
        // Only joystick moves are handled here. Everything else gets default handling.
        if (!motionEvent.isFromSource(InputDevice.SOURCE_JOYSTICK) || motionEvent.getAction() != MotionEvent.ACTION_MOVE) {
            return super.dispatchGenericMotionEvent(motionEvent);
        }
        // Batched samples since the last event are summed with the current value on each axis, so
        // the sign of the net motion decides the direction; historical X values 0.2 and 0.3 plus a
        // current 0.4 give 0.9.
        int historySize = motionEvent.getHistorySize();
        float historyX = 0.0f;
        float historyY = 0.0f;
        for (int i = 0; i < historySize; i++) {
            historyX += motionEvent.getHistoricalAxisValue(MotionEvent.AXIS_X, i);
            historyY += motionEvent.getHistoricalAxisValue(MotionEvent.AXIS_Y, i);
        }
        float axisValue = historyX + motionEvent.getAxisValue(MotionEvent.AXIS_X);
        float axisValue2 = historyY + motionEvent.getAxisValue(MotionEvent.AXIS_Y);
        // When the hat axes are non-zero they replace the sums, and the throttle resets so a key
        // is sent at once.
        if (motionEvent.getAxisValue(MotionEvent.AXIS_HAT_X) != 0.0d || motionEvent.getAxisValue(MotionEvent.AXIS_HAT_Y) != 0.0d) {
            axisValue = motionEvent.getAxisValue(MotionEvent.AXIS_HAT_X);
            axisValue2 = motionEvent.getAxisValue(MotionEvent.AXIS_HAT_Y);
            lastEventTime = 0;
        }
        // At most one key per 200 ms of event time, and the comparison is strict: with
        // lastEventTime 1000 an event at 1200 is dropped and one at 1250 sends a key.
        if (lastEventTime == 0 || lastEventTime + 200 < motionEvent.getEventTime()) {
            lastEventTime = motionEvent.getEventTime();
            // A new connection with fullEditor set is made for each key sent.
            BaseInputConnection baseInputConnection = new BaseInputConnection(this, true);
            // The axis with the larger magnitude wins: X 0.9 against Y -0.5 picks X, and positive
            // X sends DPAD_RIGHT. Equal magnitudes, including both zero, send nothing but still
            // update lastEventTime.
            if (Math.abs(axisValue) > Math.abs(axisValue2)) {
                if (axisValue < 0) {
                    // Only ACTION_DOWN is sent here; no matching key up follows.
                    baseInputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
                } else if (axisValue > 0) {
                    baseInputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
                }
            } else if (Math.abs(axisValue) < Math.abs(axisValue2)) {
                if (axisValue2 < 0) {
                    baseInputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
                } else if (axisValue2 > 0) {
                    baseInputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
                }
            }
        }
        // Joystick moves are consumed even when throttled or when no key is sent.
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        int action = keyEvent.getAction();
        int keyCode = keyEvent.getKeyCode();
        if (!this.keyCodeMap.containsKey(keyCode)) {
            // Unmapped keys, including the D-pad keys, keep the default WebView behavior.
            return super.dispatchKeyEvent(keyEvent);
        }
        // Only key-down produces a page event; up and other actions of mapped keys are swallowed,
        // since the method returns true either way.
        if (action == KeyEvent.ACTION_DOWN) {
            JsEventBuilder jsEvent = JsEventBuilder.companion.createKeyboardEvent("keydown");
            if (!(keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_UNKNOWN)) {
                Integer num = this.keyCodeMap.get(keyCode);
                Objects.requireNonNull(num);
                jsEvent.defineProperty("keyCode", num);
                // key is the typed character, or the key's display label when getUnicodeChar
                // reports 0, as it does for Shift or Alt.
                jsEvent.defineProperty("key", keyEvent.getUnicodeChar() == 0 ? keyEvent.getDisplayLabel() : (char) keyEvent.getUnicodeChar());
            } else if (keyCode == KeyEvent.KEYCODE_DEL) {
                // For DEL the event carries keyCode 8 and code Backspace rather than the value
                // stored in keyCodeMap.
                jsEvent.defineProperty("keyCode", 8);
                jsEvent.defineProperty("code", "Backspace");
            } else {
                // Only KEYCODE_UNKNOWN reaches here, so its event has no keyCode, only the
                // hardware scan code.
                jsEvent.defineProperty("scanCode", keyEvent.getScanCode());
            }
            evaluateEvent(jsEvent);
        }
        return true;
    }

    public final void sendKeyDown(int keyCode) {
        sendKeyEvent("keydown", keyCode);
    }

    /**
     * Builds a keyboard event of the given type, such as keydown, with only keyCode set, and runs
     * it in the page.
     */
    public final void sendKeyEvent(String type, int keyCode) {
        JsEventBuilder jsEvent = JsEventBuilder.companion.createKeyboardEvent(type);
        jsEvent.defineProperty("keyCode", keyCode);
        evaluateEvent(jsEvent);
    }

    public final Handler getMHandler() {
        return this.handler;
    }

    /**
     * path is relative to the app's assets folder.
     */
    public final void loadAsset(String path) {
        loadUrl("file:///android_asset/" + path);

    }

    /**
     * Holds helpers that act on any WebView; the Companion field is its only instance.
     */
    public static final class Companion {

        public final void enableTransparency(WebView webView, boolean transparent) {
            Log.d("TBPlayer/ExWebView", "Enable transparent " + transparent);
            webView.setBackgroundColor(transparent ? Color.TRANSPARENT : Color.BLACK);
            webView.setLayerType(webView.isHardwareAccelerated() ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);
        }

        public final void loadAsset(WebView instance, String url) {
            // A null view fails here with NullPointerException before any load.
            Objects.requireNonNull(instance);
            instance.loadUrl("file:///android_asset/" + url);
        }

        private Companion() {
        }

    }

    /**
     * The built string goes through runJs, so it is wrapped and logged like every other script.
     */
    public final void evaluateEvent(JsEventBuilder jsEventBuilder) {
        runJs(jsEventBuilder.build());
    }

    /**
     * Each call posts the same Runnable again and earlier posts are not removed, so several calls
     * cause several invalidations.
     */
    public final void invalidateDelayed(long delay) {
        this.handler.postDelayed(this.invalidateRunnable, delay);
    }

    /**
     * Every postInvalidate call becomes an invalidate 300 ms later on the handler's thread instead
     * of an immediate one.
     */
    @Override
    public void postInvalidate() {
        invalidateDelayed(300);
    }

    /**
     * Posts made before the swap stay on the old handler; only later invalidateDelayed calls use
     * the new one.
     */
    public final void setMHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Created at class initialization, so it exists before any view is built; setTransparent
     * reaches enableTransparency through it.
     */
    public final static Companion Companion = new Companion();
}
