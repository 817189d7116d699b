package com.privibex.plugin;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.BaseInputConnection;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;

import json.Callback;
import json.JsEventBuilder;
import json.JsonFormatter;

/**
 * A WebView that turns key and generic motion input into JavaScript events, and runs callbacks in
 * the page.
 */
public final class ExWebView extends WebView implements Callback {
    private long lastEventTime;
    private Handler handler;
    private final Runnable invalidateRunnable;
    private boolean transparent;
    private final HashMap<Integer, Integer> keyCodeMap = new HashMap<>();

    public ExWebView(Context context, AttributeSet attrs) {
        super(Objects.requireNonNull(context), attrs);
        // Android key codes mapped to the DOM keyCode values sent to the page.
        keyCodeMap.put(7, 48);
        keyCodeMap.put(8, 49);
        keyCodeMap.put(9, 50);
        keyCodeMap.put(10, 51);
        keyCodeMap.put(11, 52);
        keyCodeMap.put(12, 53);
        keyCodeMap.put(13, 54);
        keyCodeMap.put(14, 55);
        keyCodeMap.put(15, 56);
        keyCodeMap.put(16, 57);
        keyCodeMap.put(29, 65);
        keyCodeMap.put(30, 66);
        keyCodeMap.put(31, 67);
        keyCodeMap.put(32, 68);
        keyCodeMap.put(33, 69);
        keyCodeMap.put(34, 70);
        keyCodeMap.put(35, 71);
        keyCodeMap.put(36, 72);
        keyCodeMap.put(37, 73);
        keyCodeMap.put(38, 74);
        keyCodeMap.put(39, 75);
        keyCodeMap.put(40, 76);
        keyCodeMap.put(41, 77);
        keyCodeMap.put(42, 78);
        keyCodeMap.put(43, 79);
        keyCodeMap.put(44, 80);
        keyCodeMap.put(45, 81);
        keyCodeMap.put(46, 82);
        keyCodeMap.put(47, 83);
        keyCodeMap.put(48, 84);
        keyCodeMap.put(49, 85);
        keyCodeMap.put(50, 86);
        keyCodeMap.put(51, 87);
        keyCodeMap.put(52, 88);
        keyCodeMap.put(53, 89);
        keyCodeMap.put(54, 90);
        keyCodeMap.put(55, 188);
        keyCodeMap.put(56, 190);
        // Two Android codes can map to the same DOM value here and below.
        keyCodeMap.put(57, 18);
        keyCodeMap.put(58, 18);
        keyCodeMap.put(59, 16);
        keyCodeMap.put(60, 16);
        keyCodeMap.put(61, 9);
        keyCodeMap.put(62, 32);
        keyCodeMap.put(66, 13);
        keyCodeMap.put(67, 46);
        keyCodeMap.put(69, 189);
        keyCodeMap.put(70, 187);
        keyCodeMap.put(71, 219);
        keyCodeMap.put(72, 221);
        keyCodeMap.put(73, 220);
        keyCodeMap.put(74, 186);
        keyCodeMap.put(75, 222);
        keyCodeMap.put(76, 191);
        // 68 maps to the same value.
        keyCodeMap.put(68, 68);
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
        // Key code 0 is intercepted too. dispatchKeyEvent sends only its scan code.
        keyCodeMap.put(0, 0);
        // Handler() binds to the looper of the constructing thread, so the view must be created on
        // a thread that has one.
        handler = new Handler();
        final ExWebView webView = this;
        invalidateRunnable =  () -> invalidateView(webView);
    }

    public final void sendKeyDownCode(int i) {
        sendKeyDown(i);
    }

    private final void runJs(String script) {
        Log.d("TBPlayer/ExWebView", "JS: " + script);
        // The script is placed inside a function so its var declarations stay local. The script
        // text is inserted as is.
        loadUrl("javascript: (function() {" + script + "})();");
    }

    final private static void invalidateView(ExWebView webView) {
        webView.invalidate();
    }

    @Override
    public void onEvent(String func, Object... values) {
        runJs(func + "(" + JsonFormatter.instance.formatValues(Arrays.copyOf(values, values.length)) + ");");
    }

    @Override
    public void onMessage(String event, Object... detail) {
        JsonFormatter formatter = JsonFormatter.instance;
        // The event fires on document.body, with detail as an array of the formatted values.
        runJs("var e = new CustomEvent(" + formatter.formatValue(event) + ", { 'detail': [ " + formatter.formatValues(Arrays.copyOf(detail, detail.length)) + " ] }); document.body.dispatchEvent(e);");
    }

    public final void setTransparent(boolean z) {
        this.transparent = z;
        Companion.enableTransparency(this, z);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent motionEvent) {
        // Only one source with action 2 is handled here. Everything else gets default handling.
        if (!motionEvent.isFromSource(16777232) || motionEvent.getAction() != 2) {
            return super.dispatchGenericMotionEvent(motionEvent);
        }
        int historySize = motionEvent.getHistorySize();
        float f = 0.0f;
        float f2 = 0.0f;
        // Batched historical samples are summed with the current value, so movement inside a batch
        // still counts.
        for (int i = 0; i < historySize; i++) {
            f += motionEvent.getHistoricalAxisValue(0, i);
            f2 += motionEvent.getHistoricalAxisValue(1, i);
        }
        float axisValue = f + motionEvent.getAxisValue(0);
        float axisValue2 = f2 + motionEvent.getAxisValue(1);
        // When axes 15 or 16 are non-zero they replace the sums, and the throttle resets so a key
        // is sent at once.
        if (motionEvent.getAxisValue(15) != 0.0d || motionEvent.getAxisValue(16) != 0.0d) {
            axisValue = motionEvent.getAxisValue(15);
            axisValue2 = motionEvent.getAxisValue(16);
            lastEventTime = 0;
        }
        // The throttle allows at most one direction key per 200 ms of event time.
        if (lastEventTime == 0 || lastEventTime + 200 < motionEvent.getEventTime()) {
            lastEventTime = motionEvent.getEventTime();
            BaseInputConnection baseInputConnection = new BaseInputConnection(this, true);
            // The larger axis picks horizontal or vertical, and the sign picks the key. Equal
            // magnitudes send nothing, but the event is still consumed.
            if (Math.abs(axisValue) > Math.abs(axisValue2)) {
                if (axisValue < (float) 0) {
                    baseInputConnection.sendKeyEvent(new KeyEvent(0, 21));
                } else if (axisValue > (float) 0) {
                    baseInputConnection.sendKeyEvent(new KeyEvent(0, 22));
                }
            } else if (Math.abs(axisValue) < Math.abs(axisValue2)) {
                if (axisValue2 < (float) 0) {
                    baseInputConnection.sendKeyEvent(new KeyEvent(0, 19));
                } else if (axisValue2 > (float) 0) {
                    baseInputConnection.sendKeyEvent(new KeyEvent(0, 20));
                }
            }
        }
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        int action = keyEvent.getAction();
        int keyCode = keyEvent.getKeyCode();
        // Unmapped keys get default handling. Mapped keys are always consumed, and key-up produces
        // no JavaScript event.
        if (!this.keyCodeMap.containsKey(keyCode)) {
            return super.dispatchKeyEvent(keyEvent);
        }
        if (action == 0) {
            JsEventBuilder jsEvent = JsEventBuilder.companion.createKeyboardEvent("keydown");
            if (!(keyCode == KeyEvent.KEYCODE_DEL || keyCode == 0)) {
                Integer num = this.keyCodeMap.get(keyCode);
                // containsKey above means the entry exists.
                Objects.requireNonNull(num);
                jsEvent.defineProperty("keyCode", (Object) num);
                // Falls back to the display label when the key has no Unicode character.
                jsEvent.defineProperty("key", keyEvent.getUnicodeChar() == 0 ? keyEvent.getDisplayLabel() : (char) keyEvent.getUnicodeChar());
            } else if (keyCode == KeyEvent.KEYCODE_DEL) {
                // The mapped value for KEYCODE_DEL is replaced by keyCode 8 with code "Backspace".
                jsEvent.defineProperty("keyCode", 8);
                jsEvent.defineProperty("code", "Backspace");
            } else {
                jsEvent.defineProperty("scanCode", keyEvent.getScanCode());
            }
            evaluateEvent(jsEvent);
        }
        return true;
    }

    public final void sendKeyDown(int i) {
        sendKeyEvent("keydown", i);
    }

    public final void sendKeyEvent(String str, int i) {
        JsEventBuilder jsEvent = JsEventBuilder.companion.createKeyboardEvent(str);
        jsEvent.defineProperty("keyCode", i);
        evaluateEvent(jsEvent);
    }

    public final Handler getMHandler() {
        return this.handler;
    }

    public final void loadAsset(String str) {
        loadUrl("file:///android_asset/" + str);

    }

    public static final class Companion {

        public final void enableTransparency(WebView webView, boolean z) {
            Log.d("TBPlayer/ExWebView", "Enable transparent " + z);
            // 0 is the fully transparent color.
            webView.setBackgroundColor(z ? 0 : -16777216);
            webView.setLayerType(webView.isHardwareAccelerated() ? 2 : 1, null);
        }

        public final void loadAsset(WebView instance, String url) {
            Objects.requireNonNull(instance);
            instance.loadUrl("file:///android_asset/" + url);
        }

        private Companion() {
        }

    }

    public final void evaluateEvent(JsEventBuilder jsEventBuilder) {
        runJs(jsEventBuilder.build());
    }

    public final void invalidateDelayed(long delay) {
        // The same runnable is posted each time, so every call schedules one more invalidate.
        this.handler.postDelayed(this.invalidateRunnable, delay);
    }

    @Override
    public void postInvalidate() {
        // Framework invalidation requests are turned into a 300 ms delayed invalidate through
        // handler.
        invalidateDelayed(300);
    }

    /**
     * Runnables already posted stay on the previous handler.
     */
    public final void setMHandler(Handler handler) {
        this.handler = handler;
    }

    public final static Companion Companion = new Companion();
}
