package app.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.util.Base64;

import com.privibex.plugin.AppTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class FilesAndPackagesTest extends AppTest {
    @Test
    public void filesAreListedReadWrittenAndRemoved() throws Exception {
        // Mounting external storage makes the sd card appear as the only root.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String sdcard = Environment.getExternalStorageDirectory().getPath();
        assertEquals(sdcard, bridge.get("files", "sdcard"));
        String roots = bridge.get("files", "rootList");
        assertEquals("[{\"name\":\"Internal SD card\",\"uri\":\"file://" + sdcard + "\",\"size\":0,\"folder\":true,\"type\":\"sdcard\"}]", roots);
        // An empty folder uri lists the roots, giving the same JSON as rootList.
        assertEquals(roots, bridge.get("files", "filesList", ""));

        File folder = Files.createTempDirectory("files").toFile();
        String uri = "file://" + folder.getPath() + "/note.txt";
        // The data holds escaped quotes, so the round trip also checks JSON escaping.
        bridge.set("files", "file", "{\"uri\":\"" + uri + "\",\"data\":\"hello \\\"you\\\"\"}");
        assertEquals("true", bridge.get("files", "exist", uri));
        // The text hello "you" is 11 ASCII characters, so it is 11 bytes.
        assertEquals("11", bridge.get("files", "size", uri));
        assertEquals("{\"uri\":\"" + uri + "\",\"data\":\"hello \\\"you\\\"\"}", bridge.get("files", "file", uri));
        new File(folder, "sub").mkdir();
        String list = bridge.get("files", "filesList", "file://" + folder.getPath());
        assertTrue(list.contains("{\"name\":\"note.txt\",\"uri\":\"" + uri + "\",\"size\":11,\"folder\":false,\"type\":\"file\"}"));
        // A folder's size depends on the file system, so only the text around it is checked.
        assertTrue(list.contains("{\"name\":\"sub\",\"uri\":\"file://" + folder.getPath() + "/sub\",\"size\":"));
        assertTrue(list.contains("\"folder\":true,\"type\":\"folder\"}"));

        bridge.set("files", "remove", uri);
        assertEquals("false", bridge.get("files", "exist", uri));
        // A missing file still answers with its uri, with empty data.
        assertEquals("{\"uri\":\"" + uri + "\",\"data\":\"\"}", bridge.get("files", "file", uri));
    }

    @Test
    public void packagesAreListedNamedStartedAndRemoved() {
        // The list shows the full versionName 11.0.1, while current reports 11.
        assertEquals("[{\"name\":\"Plugin\",\"packageName\":\"com.privibex.plugin\",\"versionName\":\"11.0.1\",\"versionCode\":1867}]",
                bridge.get("packages"));
        assertEquals("{\"name\":\"Plugin\",\"packageName\":\"com.privibex.plugin\",\"versionName\":\"11\",\"versionCode\":1867}",
                bridge.get("packages", "current"));
        assertEquals("Plugin", bridge.get("packages", "name", "com.privibex.plugin"));
        // For an unknown package, name falls back to the package name itself.
        assertEquals("org.absent", bridge.get("packages", "name", "org.absent"));
        // The icon comes back as Base64, and its first four decoded bytes are compared with the
        // PNG header.
        byte[] png = Base64.decode(bridge.get("packages", "icon", "com.privibex.plugin"), 0);
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        assertEquals("", bridge.get("packages", "icon", "org.absent"));
        assertTrue(bridge.has("packages", "com.privibex.plugin"));
        assertFalse(bridge.has("packages", "org.absent"));

        bridge.set("packages", "start", "com.privibex.plugin");
        Intent launch = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.privibex.plugin.MainActivity", launch.getComponent().getClassName());
        // Starting an unknown package starts nothing, so the next recorded intent is the removal.
        bridge.set("packages", "start", "org.absent");
        bridge.set("packages", "remove", "org.absent");
        Intent remove = shadowOf(activity).getNextStartedActivity();
        // Removal asks the system to delete package:org.absent instead of removing the package
        // itself.
        assertEquals(Intent.ACTION_DELETE, remove.getAction());
        assertEquals("package:org.absent", remove.getDataString());
        // No other activity was started, confirming the unknown package launched nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
