package json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Collections;

public class FormatsTest {
    @Test
    public void valuesAreFormattedAsJsonLiterals() {
        JsonFormatter formatter = JsonFormatter.instance;
        assertEquals("\"a \\\"b\\\" \\\\ \\/ \\n\\t\\u0001\"", formatter.formatValue("a \"b\" \\ / \n\t\u0001"));
        assertEquals("\"\\\"\"", formatter.formatValue('"'));
        assertEquals("\"sb\"", formatter.formatValue(new StringBuilder("sb")));
        assertEquals("-7", formatter.formatValue(-7L));
        assertEquals("3", formatter.formatValue((short) 3));
        assertEquals("1.5", formatter.formatValue(1.5f));
        assertEquals("1.0E-7", formatter.formatValue(1e-7));
        assertEquals("false", formatter.formatValue(false));
        assertNull(formatter.formatValue(null));
        assertNull(formatter.formatValue(Collections.emptyList()));
        assertEquals("1, \"x\", true", formatter.formatValues(1, null, "x", new Object(), true));
        assertEquals("", formatter.formatValues());
    }

    @Test
    public void eventsAreBuiltInOrder() {
        assertEquals("var e = new CustomEvent('ping',{detail: \"d\", n: 2}); e.x = 1;"
                        + "Object.defineProperty(e, 'k', {'value': 5}); document.body.dispatchEvent(e);",
                JsEventBuilder.companion.create("CustomEvent", "ping").addProperty("detail", "d").addProperty("n", 2)
                        .addScript("e.x = 1;").defineProperty("k", 5).build());
        assertEquals("var e = new KeyboardEvent('keyup',{bubbles: true}); delete e.keyCode;document.body.dispatchEvent(e);",
                JsEventBuilder.companion.createKeyboardEvent("keyup").build());
    }

    @Test
    public void configValuesAndPlaceholders() {
        AppConfig config = AppConfig.instance;
        assertEquals("https", config.getScheme());
        assertEquals("mw.provider.example", config.getHost());
        assertEquals("portal/android.html", config.getPath());
        assertEquals(1, config.getRetryCount());
        assertFalse(config.isDebugEnabled());
        assertNull(config.getCustomChannel());
        assertNull(config.getCustomContentType());

        assertFalse(config.isValidValue("@custom.channel@"));
        assertFalse(config.isValidValue("@half"));
        assertFalse(config.isValidValue(""));
        assertTrue(config.isValidValue("value"));
        assertEquals("fallback", config.getStringOr("@x@", "fallback"));
        assertTrue(config.getBoolean("TRUE", false));
        assertFalse(config.getBoolean("yes", true));
        assertTrue(config.getBoolean("@x@", true));
        assertEquals(42, config.getInt("42", 1));
        assertEquals(1, config.getInt("4x", 1));
    }
}
