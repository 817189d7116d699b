/*
 * Tests a bridge that reads and writes values by id. A bare id is routed to the manager that owns
 * it, and "manager:key" names the manager directly. Unknown ids read as null and log "not found!".
 * The string "undefined" counts as no value. The bridge, server helper and request log come from
 * the base class.
 */
package json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.privibex.plugin.AppTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

public class JsBridgeTest extends AppTest {
    @Test
    public void routesShortIdsToTheirManagers() throws Exception {
        assertEquals("[\"type\",\"callback\"]", bridge.methods("network"));
        assertEquals("[]", bridge.methods("nothing"));
        assertTrue(bridge.has("device", "build"));
        assertFalse(bridge.has("device", "nothing"));
        assertFalse(bridge.has("nothing"));

        // A bare id such as "build" yields the same value as naming its manager "device"
        // explicitly.
        assertEquals(bridge.get("device", "build"), bridge.get("build"));
        assertEquals("1867", bridge.get("build"));
        assertEquals("0", bridge.get("fullscreen"));
        assertEquals("1", bridge.get("canFinish"));
        assertEquals("[0,1,2,3,4,5]", bridge.get("init:aspectList"));
        assertEquals(bridge.get("files", "rootList"), bridge.get("rootList"));

        bridge.set("settings:color", "red");
        assertEquals("red", bridge.get("settings:color"));
        assertEquals("red", bridge.get("settings", "color"));
        // Writes route like reads: bare "canFinish" lands in the "system" manager.
        bridge.set("canFinish", "0");
        assertEquals("0", bridge.get("system", "canFinish"));
        // A value set under "init" is read back from the "player" manager under the same key.
        bridge.set("init:aspect", "2");
        assertEquals("2", bridge.get("player", "aspect"));

        File file = File.createTempFile("content", ".txt");
        Files.write(file.toPath(), "text".getBytes());
        // The "content" manager takes a file URI as its key and returns that file's text.
        assertEquals("text", bridge.get("content", file.toURI().toString()));
    }

    @Test
    public void undefinedIsNoValueAndUnknownIdsAreLogged() {
        bridge.set("settings:color", "red");
        // A second argument of "undefined" is treated as no value, so the stored "red" is still
        // returned.
        assertEquals("red", bridge.get("settings:color", "undefined"));
        // Setting "undefined" clears the value to an empty string instead of storing the word.
        bridge.set("settings:color", "undefined");
        assertEquals("", bridge.get("settings:color"));

        assertNull(bridge.get("nothing"));
        bridge.set("nothing", "1");
        assertTrue(ShadowLog.getLogsForTag("TBPlayer/JS/GET").stream().anyMatch(l -> l.msg.startsWith("nothing") && l.msg.endsWith("not found!")));
        assertTrue(ShadowLog.getLogsForTag("TBPlayer/JS/SET").stream().anyMatch(l -> l.msg.startsWith("nothing") && l.msg.endsWith("not found!")));
    }

    @Test
    public void aRequestBeforeAnyEventFunctionIsDropped() throws Exception {
        String url = serve(200, "body".getBytes());
        bridge.set("request:r1", url);
        // With no event function set, the request is dropped, so no body is recorded even after
        // idling 300.
        idleFor(300);
        assertTrue(requestBodies.isEmpty());
        assertTrue(ShadowLog.getLogsForTag("TBPlayer/JS/SET").stream().anyMatch(l -> l.msg.endsWith("exception!")));
    }
}
