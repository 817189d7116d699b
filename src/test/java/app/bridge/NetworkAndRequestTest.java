/*
 * Tests the network manager's callback on connectivity broadcasts, which depends on the activity
 * being in front. Also tests the request manager's synchronous and asynchronous reads from a local
 * test server.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.privibex.plugin.AppTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class NetworkAndRequestTest extends AppTest {
    /**
     * Sets the active network and broadcasts the change, then idles the main looper so receivers
     * run before the assertions.
     */
    private void changeTo(NetworkInfo info) {
        shadowOf((ConnectivityManager) activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void changesReachThePageWhileTheAppIsInFront() {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        NetworkInfo lost = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        bridge.set("network", "callback", "onNet");
        assertEquals("onNet", bridge.get("network", "callback"));
        changeTo(wifi);
        assertEquals("wifi", bridge.get("network", "type"));
        assertEquals("onNet(\"wifi\");", scripts().get(scripts().size() - 1));

        // While paused, the type still updates but no script reaches the page.
        controller.pause();
        int sent = scripts().size();
        changeTo(lost);
        assertEquals("none", bridge.get("network", "type"));
        assertEquals(sent, scripts().size());

        controller.resume();
        // An empty callback name stops the scripts even while the activity is in front.
        bridge.set("network", "callback", "");
        changeTo(wifi);
        assertEquals(sent, scripts().size());
    }

    @Test
    public void syncAndAsyncRequestsReadFilesAndHttp() throws Exception {
        String url = serve(200, "served".getBytes());
        assertEquals("served", bridge.get("request", "sync", url + "/a"));
        assertEquals("served", bridge.get("content", url + "/b"));
        // A closed port answers an empty string instead of an error.
        assertEquals("", bridge.get("request", "sync", "http://127.0.0.1:1/closed"));

        // event names the page function. request:<id> then answers through it asynchronously as
        // response:<id> with the body.
        bridge.set("event", "onPage");
        bridge.set("request:r7", url + "/c");
        waitForScript("response:r7");
        assertTrue(scripts().contains("onPage(\"response:r7\", \"served\");"));

        // Port 99999 is outside the valid range, so the request fails and the page gets an empty
        // body.
        bridge.set("request:bad", "http://127.0.0.1:99999/x");
        waitForScript("response:bad");
        assertTrue(scripts().contains("onPage(\"response:bad\", \"\");"));
    }
}
