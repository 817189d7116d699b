/*
 * Receives tagged messages and events, with any arguments, from managers.
 */
package json;

public interface Callback {
    void onMessage(String tag, Object... objects);

    void onEvent(String tag, Object... objects);
}
