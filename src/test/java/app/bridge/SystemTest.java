/*
 * Tests the system-level bridge keys: back handling through canFinish, and toasts. It covers
 * intents for links, settings, sharing and calls, and the finish action. It also covers the device
 * report posted to a local server, and the update download that ends by starting the installer.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.privibex.plugin.AppTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class SystemTest extends AppTest {
    /**
     * Takes the next recorded started intent, or null when none is left.
     */
    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void backFinishesOnlyWhenThePageAllowsIt() {
        bridge.set("canFinish", "0");
        assertEquals("0", bridge.get("canFinish"));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // A refused back press reaches the page as a key-down script carrying the back key code.
        assertTrue(scripts().get(scripts().size() - 1).contains("'keyCode', {'value': " + KeyEvent.KEYCODE_BACK + "}"));

        bridge.set("canFinish", "1");
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void systemActionsShowAndStartWhatTheyName() {
        bridge.set("alert", "Hello");
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
        bridge.set("system", "showVersion");
        // showVersion shows the version name and version code joined by a dot.
        assertEquals("11.0.1.1867", ShadowToast.getTextOfLatestToast());
        bridge.set("openUrl", "https://example.org/");
        assertEquals(Uri.parse("https://example.org/"), started().getData());
        bridge.set("systemSettings");
        assertEquals(Settings.ACTION_SETTINGS, started().getAction());
        bridge.set("share", "text");
        assertEquals("text", started().getStringExtra(Intent.EXTRA_TEXT));
        // clearCache only has to run without throwing.
        bridge.set("clearCache");

        // Without the CALL_PHONE permission no call is started.
        bridge.set("system", "call", "12#3");
        assertNull(started());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        bridge.set("system", "call", "12#3");
        Intent call = started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The number is URI-encoded, so # becomes %23.
        assertEquals("tel:12%233", call.getDataString());

        bridge.set("system", "finish");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reportPostsTheDeviceInfo() throws Exception {
        Settings.System.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "ab12");
        String url = serve(200, "thanks".getBytes());
        // Success answers code 0 with the server's body as the message, and the posted body is the
        // device info JSON.
        assertEquals("{\"code\":0,\"message\":\"thanks\"}", bridge.get("system", "sendReport", url));
        JsonObject info = JsonParser.parseString(requestBodies.get(0)).getAsJsonObject();
        assertEquals("AB12", info.get("device_id").getAsString());
        // version joins the version name 11 and the code 1867.
        assertEquals("11.1867", info.get("version").getAsString());
        assertEquals("Report sent", ShadowToast.getTextOfLatestToast());

        server.stop(0);
        // A 500 response makes the answer code 2.
        String failed = serve(500, "broken".getBytes());
        assertTrue(bridge.get("system", "sendReport", failed).startsWith("{\"code\":2,"));
    }

    @Test
    public void updateDownloadsThenStartsTheInstaller() throws Exception {
        // Past 21,474,836 bytes, where the percent overflows in Int.
        String url = serve(200, new byte[22_000_000]);
        // The update sends progress events to the page, then complete, and then starts the
        // installer.
        bridge.set("update", url + "/plugin.apk");
        waitForScript("complete");
        // Gives the main looper time after complete before the started intents are read.
        idleFor(300);
        List<String> scripts = scripts();
        // An intermediate 25 is checked as well as the final 100, so wrong percentages partway
        // through would show.
        assertTrue(scripts.contains("var e = new CustomEvent(\"update\", { 'detail': [ \"progress\", 25 ] }); document.body.dispatchEvent(e);"));
        assertEquals("var e = new CustomEvent(\"update\", { 'detail': [ \"progress\", 100 ] }); document.body.dispatchEvent(e);", scripts.get(scripts.size() - 2));
        assertTrue(scripts.get(scripts.size() - 1).contains("[ \"complete\" ]"));
        Intent install = started();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The package is offered through a content uri from the app's own provider, not through a
        // file uri.
        assertEquals("content://com.privibex.plugin/external/plugin.apk", install.getDataString());

        // With the server stopped the download fails, the page gets error, and no installer is
        // started.
        server.stop(0);
        bridge.set("update", url + "/plugin.apk");
        waitForScript("error");
        assertTrue(scripts().get(scripts().size() - 1).contains("[ \"error\" ]"));
        assertNull(started());
    }
}
