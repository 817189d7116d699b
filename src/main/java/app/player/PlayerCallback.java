/*
 * Receives lifecycle calls and named playback events from a VideoLayout player.
 */
package app.player;

public interface PlayerCallback {
    void onCreate();

    void onEnd();

    void onEvent(VideoLayout player, String event, Object... args);

    void onSourceLoaded();
}
