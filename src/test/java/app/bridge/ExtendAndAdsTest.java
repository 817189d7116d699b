/*
 * Tests the extend panel, which is a second web view placed over the page, and the ads manager.
 * The panel's url, position, visibility and history are set and read through the bridge, and its
 * back, forward and close buttons are pressed. The ads test follows the callback scripts sent to
 * the page across a pause and a resume.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.privibex.plugin.AppTest;
import com.privibex.plugin.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class ExtendAndAdsTest extends AppTest {
    @Test
    @Config(qualifiers = "xhdpi")
    public void extendPanelLoadsPlacesAndCloses() {
        View panel = activity.findViewById(R.id.extend);
        WebView page = activity.findViewById(R.id.extend_webview);
        bridge.set("extend", "url", "http://127.0.0.1/help.html");
        assertEquals("http://127.0.0.1/help.html", shadowOf(page).getLastLoadedUrl());
        assertEquals("http://127.0.0.1/help.html", bridge.get("extend", "url"));

        bridge.set("extend", "position", "{\"left\":1,\"top\":2,\"width\":33,\"height\":40}");
        // At xhdpi the density is 2, so page units double into pixels: width 33 becomes 66 and top
        // 2 becomes a margin of 4.
        assertEquals(66, panel.getLayoutParams().width);
        assertEquals(4, ((FrameLayout.LayoutParams) panel.getLayoutParams()).topMargin);
        // The position reads back in the order left, top, height, width.
        assertEquals("{\"left\":1,\"top\":2,\"height\":40,\"width\":33}", bridge.get("extend", "position"));
        // Malformed JSON is ignored and the last position is kept.
        bridge.set("extend", "position", "{left");
        assertEquals("{\"left\":1,\"top\":2,\"height\":40,\"width\":33}", bridge.get("extend", "position"));

        assertEquals("0", bridge.get("extend", "visible"));
        bridge.set("extend", "visible", "1");
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("1", bridge.get("extend", "visible"));

        // Two pushed entries leave one page behind the current one, so back answers 1 and forward
        // answers 0.
        shadowOf(page).pushEntryToHistory("http://127.0.0.1/one.html");
        shadowOf(page).pushEntryToHistory("http://127.0.0.1/two.html");
        assertEquals("1", bridge.get("extend", "history", "back"));
        assertEquals("0", bridge.get("extend", "history", "forward"));
        // An unknown history direction answers the empty string.
        assertEquals("", bridge.get("extend", "history", "sideways"));
        bridge.set("extend", "history", "back");
        assertEquals("1", bridge.get("extend", "history", "forward"));
        activity.findViewById(R.id.extend_button_forward).performClick();
        assertEquals("0", bridge.get("extend", "history", "forward"));
        activity.findViewById(R.id.extend_button_back).performClick();
        assertEquals("1", bridge.get("extend", "history", "forward"));

        // Close hides the panel, and afterwards back answers 0.
        activity.findViewById(R.id.extend_button_close).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals("0", bridge.get("extend", "history", "back"));
    }

    @Test
    public void adsAreRequestedInFrontAndReportedToThePage() {
        bridge.set("adcolony", "callback", "onAd");
        assertEquals("onAd", bridge.get("adcolony", "callback"));
        bridge.set("adcolony", "show");
        // Idling the main looper lets the ad callbacks posted there run before the scripts are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onAd(\"started\");", scripts().get(scripts().size() - 2));
        assertEquals("onAd(\"finished\");", scripts().get(scripts().size() - 1));

        // While paused, no new script reaches the page. After resuming, the manager reports
        // filled.
        controller.pause();
        assertEquals("onAd(\"finished\");", scripts().get(scripts().size() - 1));
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onAd(\"filled\");", scripts().get(scripts().size() - 1));
    }
}
