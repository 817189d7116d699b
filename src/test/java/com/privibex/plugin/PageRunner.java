/*
 * Runs MainActivity under Robolectric as a command-line tool and plays the page's side from a
 * calls file. Each line is split into a call and up to three arguments, then sent to the JsBridge,
 * the web view or the activity controller. After every line the main looper is drained and
 * printShown reports what the app produced: new page scripts, toasts, started intents and whether
 * the activity is finishing. The two counters carry that position from line to line, so each item
 * is printed once.
 */
package com.privibex.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import json.JsBridge;

/**
 * The start command: MainActivity under Robolectric, and the page's part played from a calls file
 * (-Dcalls=FILE), one call a line. Prints each answer and what the app shows back.
 */
@RunWith(RobolectricTestRunner.class)
public class PageRunner {
    /**
     * Cursors into the log list and the toast list, so later lines print only what is new.
     */
    private int logsSeen;
    private int toastsSeen;

    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // What a device always has.
        Settings.System.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f00d0c0ffee01");
        ExWebView webView = activity.findViewById(R.id.webview);
        JsBridge bridge = (JsBridge) shadowOf(webView).getJavascriptInterface("JsBridge");
        System.out.println("loaded: " + shadowOf(webView).getLastLoadedUrl());
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // Blank lines and lines starting with '#' are skipped.
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            // The split is limited to four parts, so the last argument keeps any further spaces.
            // For example, "set video {\"a\": 1}" gives a = {"a": and b = 1}.
            List<String> words = Arrays.asList(line.trim().split("\\s+", 4));
            // A missing argument becomes "" for the id and null for a and b.
            String id = words.size() > 1 ? words.get(1) : "";
            String a = words.size() > 2 ? words.get(2) : null;
            String b = words.size() > 3 ? words.get(3) : null;
            System.out.println("> " + line);
            switch (words.get(0)) {
                case "get":
                    System.out.println("< " + shorten(bridge.get(id, a, b)));
                    break;
                case "has":
                    System.out.println("< " + bridge.has(id, a, b));
                    break;
                case "set":
                    bridge.set(id, a, b);
                    break;
                case "managers":
                    System.out.println("< " + bridge.managers());
                    break;
                case "methods":
                    System.out.println("< " + bridge.methods(id));
                    break;
                case "key":
                    // The id is a key code, sent as a down event followed by an up event.
                    webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, Integer.parseInt(id)));
                    webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, Integer.parseInt(id)));
                    break;
                case "back":
                    activity.onBackPressed();
                    break;
                case "leave":
                    // "leave" stops the activity and "return" brings it back, so the app sees a
                    // stop followed by a restart.
                    controller.pause().stop();
                    break;
                case "return":
                    controller.restart().resume();
                    break;
                case "wait":
                    // Like AppTest.idleFor: sleeps in real time while advancing the main looper,
                    // so background threads and posted work both move forward. The id is the
                    // length of the wait in milliseconds.
                    for (long end = System.currentTimeMillis() + Long.parseLong(id); System.currentTimeMillis() < end; ) {
                        Thread.sleep(10);
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                    }
                    break;
                default:
                    System.out.println("? unknown call");
            }
            // Drains whatever the call posted, so its effects appear in this line's output.
            shadowOf(Looper.getMainLooper()).idle();
            printShown(activity);
        }
    }

    private static String shorten(String text) {
        // A null or short text comes back as is. A 1000-character text becomes its first 300
        // characters followed by "... (1000 chars)".
        return text == null || text.length() <= 300 ? text : text.substring(0, 300) + "... (" + text.length() + " chars)";
    }

    private void printShown(MainActivity activity) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logsSeen < logs.size(); logsSeen++) {
            ShadowLog.LogItem item = logs.get(logsSeen);
            // Only log entries starting with "JS: " under the web view's tag count as page
            // scripts, and the prefix is cut off.
            if (item.tag.equals("TBPlayer/ExWebView") && item.msg.startsWith("JS: ")) {
                System.out.println("page: " + shorten(item.msg.substring(4)));
            }
        }
        List<Toast> toasts = shadowOf(activity.getApplication()).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            System.out.println("toast: " + ReflectionHelpers.getField(shadowOf(toasts.get(toastsSeen)), "text"));
        }
        // Takes started intents until none are left, so each one is printed once.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("intent: " + intent + (intent.getExtras() != null ? " " + intent.getExtras() : ""));
        }
        if (activity.isFinishing()) {
            System.out.println("finishing");
        }
    }
}
