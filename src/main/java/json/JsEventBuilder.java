/*
 * Assembles a JavaScript snippet that constructs a DOM event, runs extra script lines against it,
 * attaches fixed-value properties with Object.defineProperty and dispatches it on document.body.
 * Instances come from Companion.create and are filled through chained calls that each return this,
 * then rendered by build. Insertion order is kept in all three collections, so the script follows
 * the order of the calls; property values are rendered through JsonFormatter.formatValue.
 */
package json;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class JsEventBuilder {
    private final String eventName;
    private final String eventType;
    /**
     * Appended with no separator, so each line must end with its own semicolon, as "delete
     * e.keyCode;" does.
     */
    private final List<String> jsLines;
    /**
     * Passed as the event constructor's init object; re-adding a key replaces its value but keeps
     * its first position.
     */
    private final Map<String, Object> properties;
    /**
     * Emitted after the script lines, each as a separate defineProperty call on e.
     */
    private final Map<String, Object> defineProperties;
    public static final Companion companion = new Companion(null);

    private JsEventBuilder(String eventName, String eventType) {
        this.eventName = eventName;
        this.eventType = eventType;
        this.jsLines = new ArrayList<>();
        this.properties = new LinkedHashMap<>();
        this.defineProperties = new LinkedHashMap<>();
    }

    public JsEventBuilder(String eventName, String eventType, DefaultConstructorMarker marker) {
        this(eventName, eventType);
    }

    public final JsEventBuilder addScript(String jsLine) {
        Intrinsics.checkNotNullParameter(jsLine, "jsLine");
        this.jsLines.add(jsLine);
        return this;
    }

    /**
     * Null keys or values fail the parameter checks with an exception.
     */
    public final JsEventBuilder addProperty(String key, Object value) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(value, "value");
        this.properties.put(key, value);
        return this;
    }

    public final JsEventBuilder defineProperty(String key, Object value) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(value, "value");
        this.defineProperties.put(key, value);
        return this;
    }

    public final String build() {
        StringBuilder builder = new StringBuilder();
        builder.append("var e = new " + this.eventName + "('" + this.eventType + "'");
        // With no properties the init object is left out: create("Event", "x").build() gives var e
        // = new Event('x'); document.body.dispatchEvent(e);
        if (!this.properties.isEmpty()) {
            builder.append(",{");
            Iterator<Entry<String, Object>> propertyIterator = this.properties.entrySet().iterator();
            boolean firstProperty = true;

            while(propertyIterator.hasNext()) {
                Entry<String, Object> propertyItem = propertyIterator.next();
                String key = propertyItem.getKey();
                Object value = propertyItem.getValue();
                // The separator goes before every entry but the first, so no trailing comma is
                // produced.
                if (!firstProperty) {
                    builder.append(", ");
                }
                firstProperty = false;
                builder.append(key + ": " + JsonFormatter.instance.formatValue(value));
            }

            builder.append("}");
        }

        builder.append("); ");
        if (!this.jsLines.isEmpty()) {
            Iterator<String> lineIterator = this.jsLines.iterator();

            while(lineIterator.hasNext()) {
                String jsLine = lineIterator.next();
                builder.append(jsLine);
            }
        }

        if (!this.defineProperties.isEmpty()) {
            Iterator<Entry<String, Object>> definedIterator = this.defineProperties.entrySet().iterator();

            while(definedIterator.hasNext()) {
                Entry<String, Object> definedItem = definedIterator.next();
                String key = definedItem.getKey();
                Object value = definedItem.getValue();
                builder.append("Object.defineProperty(e, '" + key + "', {'value': " + JsonFormatter.instance.formatValue(value) + "}); ");
            }
        }

        // Dispatch comes last, so the event already carries every property and script change when
        // listeners see it.
        builder.append("document.body.dispatchEvent(e);");
        String script = builder.toString();
        Intrinsics.checkNotNullExpressionValue(script, "builder.toString()");
        return script;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final JsEventBuilder create(String name, String type) {
            Intrinsics.checkNotNullParameter(name, "name");
            Intrinsics.checkNotNullParameter(type, "type");
            return new JsEventBuilder(name, type, null);
        }

        /**
         * For "keydown" this builds var e = new KeyboardEvent('keydown',{bubbles: V}); delete
         * e.keyCode;document.body.dispatchEvent(e); where V is formatValue(true).
         */
        public final JsEventBuilder createKeyboardEvent(String type) {
            Intrinsics.checkNotNullParameter(type, "type");
            return this.create("KeyboardEvent", type).addScript("delete e.keyCode;").addProperty("bubbles", true);
        }
    }
}
