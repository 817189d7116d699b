/*
 * Tests the player manager. It covers playback from a uri whose fragment gives the start position,
 * the events sent to the page, and pausing in the background. It also covers sizing in page units,
 * aspect modes, and the preview placed above the page. Volume, orientation, loading view and
 * external playback controls are tested too. A generated WAV file is served locally, and the
 * ExoPlayer inside the manager is reached by reflection.
 */
package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.privibex.plugin.AppTest;
import com.privibex.plugin.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import json.ApiManager;

public class PlayerTest extends AppTest {
    /** Twenty seconds of 16-bit mono sound at 8 kHz. */
    private static byte[] wav() {
        // 160,000 samples at two bytes each make a 320,000-byte data chunk after the 44-byte
        // header.
        int samples = 8000 * 20;
        ByteBuffer wav = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is 36 plus the data size. The fmt chunk declares PCM format 1, one
        // channel, 8000 Hz, a byte rate of 16000 (8000 × 2), a block align of 2 and 16 bits per
        // sample.
        wav.put("RIFF".getBytes()).putInt(36 + 2 * samples).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(2 * samples);
        for (int i = 0; i < samples; i++) {
            // A sine with amplitude 8000 stays inside the 16-bit range of ±32767.
            wav.putShort((short) (8000 * Math.sin(i / 3.0)));
        }
        return wav.array();
    }

    private ExoPlayer exoPlayer() throws Exception {
        // Reads the manager's private player field, then that object's own player field, which
        // holds the ExoPlayer.
        return (ExoPlayer) getField(getField(manager("player"), "player"), "player");
    }

    private FrameLayout.LayoutParams view() {
        return (FrameLayout.LayoutParams) activity.findViewById(R.id.player_view).getLayoutParams();
    }

    @Test
    public void playsFromTheFragmentAndSendsItsEvents() throws Exception {
        // The fragment #2000 asks playback to start at 2000 ms.
        String url = serve(200, wav()) + "/clip.wav#2000";
        // Event scripts carry the uri JSON-escaped, with each slash written as \/.
        String quoted = "onPlayer(\"" + url.replace("/", "\\/") + "\", ";
        ExoPlayer exo = exoPlayer();
        List<String> seen = new ArrayList<>();
        ApiManager playerBridge = manager("player");
        // The checks run only on the first start of playback, so they happen while it is really
        // playing.
        exo.addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                if (isPlaying && seen.isEmpty()) {
                    seen.add(bridge.get("playing"));
                    seen.add(String.valueOf(Long.parseLong(bridge.get("currentPosition")) >= 2000));
                    // With background playing allowed, onPause leaves playback running. Once it is
                    // disallowed, onPause pauses it.
                    bridge.set("player", "allowBackgroundPlaying", "1");
                    playerBridge.onPause();
                    seen.add(bridge.get("playing"));
                    bridge.set("player", "allowBackgroundPlaying", "0");
                    playerBridge.onPause();
                    seen.add(bridge.get("playing"));
                    seen.add(String.valueOf(Long.parseLong(bridge.get("currentPosition")) >= 2000));
                    // The duration is the 20 seconds of sound, so 20000 ms.
                    seen.add(bridge.get("duration"));
                }
            }
        });
        bridge.set("event", "onPlayer");
        bridge.set("play", url);
        assertEquals(2000, exo.getCurrentPosition());
        assertEquals(url, bridge.get("player", "name"));
        // Waits up to 100 × 50 ms for playback to start.
        for (int i = 0; i < 100 && seen.isEmpty(); i++) {
            idleFor(50);
        }
        assertEquals(Arrays.asList("1", "true", "1", "0", "true", "20000"), seen);
        // play with no uri resumes, and position seeks in milliseconds.
        bridge.set("play");
        bridge.set("position", "15000");
        assertEquals(15000, exo.getCurrentPosition());
        // The resume, pause and onPause scripts come from the listener's steps above.
        assertTrue(scripts().containsAll(Arrays.asList(quoted + "\"buffering\");", quoted + "\"prepared\");",
                quoted + "\"resume\");", quoted + "\"pause\");", quoted + "\"onPause\");")));

        waitForScript("\"complete\"");
        assertTrue(scripts().contains(quoted + "\"complete\");"));
        bridge.set("stop");
        assertEquals("0", bridge.get("playing"));
    }

    @Test
    public void pauseWhileBufferingIsKept() throws Exception {
        ExoPlayer exo = exoPlayer();
        bridge.set("event", "onPlayer");
        bridge.set("play", serve(200, wav()) + "/clip.wav");
        // Right after play the file is still loading, so the state is buffering.
        assertEquals(Player.STATE_BUFFERING, exo.getPlaybackState());
        bridge.set("pause");
        bridge.set("play");
        assertTrue(exo.getPlayWhenReady());

        // The activity pause comes while still buffering, yet it must still hold after preparation
        // ends, so playWhenReady stays off.
        controller.pause();
        waitForScript("\"prepared\"");
        idleFor(300);
        assertFalse(exo.getPlayWhenReady());
        assertEquals("0", bridge.get("playing"));
    }

    @Test
    public void aBadFragmentStartsAtTheBeginning() throws Exception {
        // A fragment that is not a number is ignored, and playback starts at 0.
        bridge.set("play", "http://127.0.0.1:1/clip.wav#soon");
        assertEquals(0, exoPlayer().getCurrentPosition());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void sizeIsScaledAndReadWithoutChangingTheLayout() throws Exception {
        // At xhdpi, width 300 in page units becomes 600 pixels and top 20 becomes a 40-pixel
        // margin.
        bridge.set("player", "size", "{\"left\":10,\"top\":20,\"width\":300,\"height\":200}");
        assertEquals(600, view().width);
        assertEquals(40, view().topMargin);
        assertEquals("{\"left\":10,\"top\":20,\"height\":200,\"width\":300}", bridge.get("player", "size"));
        // A second read gives the same answer, so reading the size does not change the layout.
        assertEquals("{\"left\":10,\"top\":20,\"height\":200,\"width\":300}", bridge.get("player", "size"));
        // video answers the same rectangle in pixels.
        assertEquals("{\"left\":20,\"top\":40,\"height\":400,\"width\":600}", bridge.get("video"));

        // Malformed or blank JSON, from the main thread or the page's thread, leaves the rectangle
        // as it was.
        bridge.set("player", "size", "{left:");
        bridge.set("video", "{left:");
        // The page calls from its own thread, and the player applies the values on the main thread.
        Thread page = new Thread(() -> {
            bridge.set("video", " ");
            bridge.set("player", "size", " ");
            bridge.set("player", "resizePreview", " ");
        });
        page.start();
        page.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("{\"left\":20,\"top\":40,\"height\":400,\"width\":600}", bridge.get("video"));

        // Fullscreen sets the window flag and stretches the view to the screen width.
        bridge.set("fullscreen", "1");
        assertEquals("1", bridge.get("fullscreen"));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, view().width);
        bridge.set("fullscreen", "0");
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void aspectModesFitTheVideoIntoTheLayout() throws Exception {
        // The video is 1600 × 900 inside a 400 × 400 box.
        VideoLayout player = (VideoLayout) getField(manager("player"), "player");
        player.setVideoWidth(1600);
        player.setVideoHeight(900);
        bridge.set("video", "{\"left\":0,\"top\":0,\"width\":400,\"height\":400}");
        // Aspect 1 keeps 16:9 inside the box. The height is 400 × 900 / 1600 = 225, centred with
        // top (400 − 225) / 2 = 87 after integer division.
        bridge.set("aspect", "1");
        assertEquals("1", bridge.get("aspect"));
        assertEquals(225, view().height);
        assertEquals(87, view().topMargin);
        // Aspect 4 fills the whole box, ignoring the video's shape.
        bridge.set("aspect", "4");
        assertEquals(400, view().height);
        assertEquals(400, view().width);
        // Aspect 5 gives a height of 180, and aspect 0 restores the full box.
        bridge.set("aspect", "5");
        assertEquals(180, view().height);
        bridge.set("aspect", "0");
        assertEquals(400, view().height);
    }

    @Test
    public void previewShowsThePlayerAboveThePage() throws Exception {
        String url = serve(200, wav()) + "/clip.wav";
        FrameLayout root = (FrameLayout) webView.getParent();
        View playerView = activity.findViewById(R.id.player_view);
        // playPreview takes a rectangle as left, top, right and bottom. Read back, right and
        // bottom appear as width and height.
        bridge.set("player", "playPreview", "{\"url\":\"" + url + "\",\"left\":1,\"top\":2,\"right\":30,\"bottom\":40}");
        assertEquals(url, bridge.get("player", "name"));
        // The preview moves the player view to the top of the root, and hiding or stopping puts
        // the web view back on top.
        assertEquals(root.getChildCount() - 1, root.indexOfChild(playerView));
        assertEquals("{\"left\":1,\"top\":2,\"height\":40,\"width\":30}", bridge.get("video"));
        bridge.set("player", "resizePreview", "{\"left\":5,\"top\":6,\"right\":70,\"bottom\":80}");
        assertEquals("{\"left\":5,\"top\":6,\"height\":80,\"width\":70}", bridge.get("video"));
        bridge.set("player", "hidePreview");
        assertEquals(root.getChildCount() - 1, root.indexOfChild(webView));
        bridge.set("player", "showPreview");
        assertEquals(root.getChildCount() - 1, root.indexOfChild(playerView));
        bridge.set("player", "stopPreview");
        assertEquals(root.getChildCount() - 1, root.indexOfChild(webView));
    }

    @Test
    public void controlsReachTheDeviceAndTheActivity() {
        AudioManager audio = activity.getSystemService(AudioManager.class);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Volume is a percentage of the music stream's maximum, so 100 sets the maximum and reads
        // back as 100.0.
        bridge.set("player", "volume", "100");
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("100.0", bridge.get("player", "volume"));
        // volumeDown and volumeUp each move the stream by one step.
        bridge.set("player", "volumeDown");
        assertEquals(max - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        bridge.set("player", "volumeUp");
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        bridge.set("player", "volume", "0");
        // A volume of 0 reads as muted.
        assertEquals("1", bridge.get("player", "mute"));

        bridge.set("orientation", "landscape");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        // unready shows the loading view, and ready hides it.
        bridge.set("player", "unready");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_view).getVisibility());
        bridge.set("ready");
        assertEquals(View.GONE, activity.findViewById(R.id.loading_view).getVisibility());

        bridge.set("player", "playExternal", "http://127.0.0.1/film.mp4");
        Intent external = shadowOf(activity).getNextStartedActivity();
        assertEquals("video/*", external.getType());
        assertEquals("http://127.0.0.1/film.mp4", external.getDataString());
        assertFalse(bridge.has("player", "nothing"));
    }

    /**
     * Looks the field up on the object's own class only, not on its superclasses.
     */
    private static Object getField(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
