/*
 * Wraps an ExoPlayer behind the VideoLayout contract and turns its state changes into
 * PlayerCallback events. The constructor builds the player from a shared HTTP data source factory
 * and a tuned track selector, then attaches a listener that reports playback state, playing
 * changes, video size and errors as named events. setSource strips an optional numeric URL
 * fragment and uses it as the start position before preparing. Tracks are exposed as integer keys
 * that pack renderer, group and track indexes; selectTrack and deselectTrack unpack them and
 * rewrite that renderer's selection override. Each callback use re-reads getCallback and is
 * skipped when it is null.
 */
package app.player;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.video.VideoSize;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.List;

import kotlin.Triple;
import kotlin.text.StringsKt;

public final class ExoVideoPlayer extends VideoLayout {
    /**
     * The only FactoryHolder instance, shared by all players; each constructor call asks it for a
     * new data source factory.
     */
    public static final FactoryHolder factoryHolder = new FactoryHolder();
    /**
     * Kept so getTracks and setTrackDisabled can read its mapped track info and replace its
     * parameters.
     */
    private DefaultTrackSelector trackSelector;
    private ExoPlayer player;
    /**
     * Holds the raw URL as given, fragment included; empty until setSource is called.
     */
    private String source = "";

    public ExoVideoPlayer(Activity activity, PlayerView playerView, PlayerCallback callback) {
        super(activity, playerView, callback);
        // Extension renderers are used alongside the built-in decoders.
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(activity).setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
        // Creating the factory also installs a new process-wide default CookieHandler, once per
        // player constructed.
        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(factoryHolder.createDataSourceFactory());
        this.trackSelector = new DefaultTrackSelector(activity);
        DefaultTrackSelector.Parameters.Builder parametersBuilder = this.trackSelector.buildUponParameters();
        // Applied to the selector before the player is built, so the first selection already
        // prefers the highest supported bitrate and may switch video or audio formats
        // non-seamlessly.
        parametersBuilder.setForceHighestSupportedBitrate(true);
        parametersBuilder.setAllowVideoNonSeamlessAdaptiveness(true);
        parametersBuilder.setAllowAudioMixedMimeTypeAdaptiveness(true);
        this.trackSelector.setParameters(parametersBuilder.build());
        this.player = new ExoPlayer.Builder(activity, renderersFactory).setMediaSourceFactory(mediaSourceFactory).setTrackSelector(this.trackSelector).build();
        this.player.setPlayWhenReady(true);
        // Passing true lets the player manage audio focus itself.
        this.player.setAudioAttributes(AudioAttributes.DEFAULT, true);
        this.player.addListener(new Player.Listener() {
            // Track changes raise no event; callers read the current list through getTracks.
            @Override
            public void onTracksChanged(Tracks tracks) {
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                // Maps IDLE to "idle", BUFFERING to "buffering", READY to onCreate plus "prepared"
                // (and "pause" when not playing), ENDED to onEnd plus "complete".
                if(state != Player.STATE_IDLE) {
                    if(state != Player.STATE_BUFFERING) {
                        if(state != Player.STATE_READY) {
                            if(state == Player.STATE_ENDED) {
                                PlayerCallback playerCallback2 = ExoVideoPlayer.this.getCallback();
                                if(playerCallback2 != null) {
                                    playerCallback2.onEnd();
                                }
                                PlayerCallback playerCallback3 = ExoVideoPlayer.this.getCallback();
                                if(playerCallback3 != null) {
                                    playerCallback3.onEvent(ExoVideoPlayer.this, "complete");
                                }
                            }
                        }
                        else {
                            // Runs on every entry into READY, for example after each seek that
                            // rebuffers, not just on first load.
                            PlayerCallback playerCallback1 = ExoVideoPlayer.this.getCallback();
                            if(playerCallback1 != null) {
                                playerCallback1.onCreate();
                            }
                            PlayerCallback playerCallback4 = ExoVideoPlayer.this.getCallback();
                            if(playerCallback4 != null) {
                                playerCallback4.onEvent(ExoVideoPlayer.this, "prepared");
                            }
                            // READY while paused, such as after a seek during a pause, also
                            // reports "pause" so the caller's state stays in step.
                            if(!ExoVideoPlayer.this.isPlaying()) {
                                PlayerCallback playerCallback5 = ExoVideoPlayer.this.getCallback();
                                if(playerCallback5 != null) {
                                    playerCallback5.onEvent(ExoVideoPlayer.this, "pause");
                                }
                            }
                        }
                    }
                    else {
                        PlayerCallback playerCallback0 = ExoVideoPlayer.this.getCallback();
                        if(playerCallback0 != null) {
                            playerCallback0.onEvent(ExoVideoPlayer.this, "buffering");
                        }
                    }
                }
                else {
                    PlayerCallback playerCallback = ExoVideoPlayer.this.getCallback();
                    if(playerCallback != null) {
                        playerCallback.onEvent(ExoVideoPlayer.this, "idle");
                    }
                }
            }

            @Override
            public void onVideoSizeChanged(VideoSize videoSize) {
                // Stored before the event so a callback reading getVideoWidth or getVideoHeight
                // sees the new size.
                ExoVideoPlayer.this.setVideoWidth(videoSize.width);
                ExoVideoPlayer.this.setVideoHeight(videoSize.height);
                PlayerCallback playerCallback0 = ExoVideoPlayer.this.getCallback();
                if(playerCallback0 != null) {
                    playerCallback0.onEvent(ExoVideoPlayer.this, "video_size_changed", ExoVideoPlayer.this.getVideoWidth(), ExoVideoPlayer.this.getVideoHeight());
                }
                // The layout is resized only after the callback has been told of the new size.
                ExoVideoPlayer.this.resizeLayout(false);
            }

            @Override
            public void onIsPlayingChanged(boolean playing) {
                // true gives "resume"; false gives "stop" in IDLE, nothing in BUFFERING (the state
                // listener already sent "buffering"), and "pause" otherwise, including READY and
                // ENDED.
                if(!playing) {
                    if(ExoVideoPlayer.this.player.getPlaybackState() != Player.STATE_IDLE) {
                        if(ExoVideoPlayer.this.player.getPlaybackState() != Player.STATE_BUFFERING) {
                            PlayerCallback playerCallback3 = ExoVideoPlayer.this.getCallback();
                            if(playerCallback3 != null) {
                                playerCallback3.onEvent(ExoVideoPlayer.this, "pause");
                            }
                            return;
                        }
                        return;
                    }
                    PlayerCallback playerCallback2 = ExoVideoPlayer.this.getCallback();
                    if(playerCallback2 != null) {
                        playerCallback2.onEvent(ExoVideoPlayer.this, "stop");
                    }
                    return;
                }
                PlayerCallback playerCallback1 = ExoVideoPlayer.this.getCallback();
                if(playerCallback1 != null) {
                    playerCallback1.onEvent(ExoVideoPlayer.this, "resume");
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                // An error is reported as an end followed by "error", with no separate stop event.
                PlayerCallback playerCallback0 = ExoVideoPlayer.this.getCallback();
                if(playerCallback0 != null) {
                    playerCallback0.onEnd();
                }
                PlayerCallback playerCallback1 = ExoVideoPlayer.this.getCallback();
                if(playerCallback1 != null) {
                    playerCallback1.onEvent(ExoVideoPlayer.this, "error");
                }
            }
        });
        playerView.setPlayer(this.player);
        // The built-in controls are hidden, video is stretched to fill the view, and subtitles are
        // drawn with the web view type.
        playerView.setUseController(false);
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
        SubtitleView subtitleView = playerView.getSubtitleView();
        if(subtitleView != null) {
            subtitleView.setViewType(SubtitleView.VIEW_TYPE_WEB);
        }
    }

    private final boolean isSupportedTrackType(int type) {
        // Other renderers are never listed or toggled.
        return type == C.TRACK_TYPE_AUDIO || type == C.TRACK_TYPE_VIDEO || type == C.TRACK_TYPE_TEXT;
    }

    // Splits a key built by packTrackKey into renderer, group and track index.
    private final Triple<Integer, Integer, Integer> unpackTrackKey(int key) {
        // Example: key 20305 gives renderer 2, group (20305 - 20000) / 100 = 3, track 20305 % 100
        // = 5; a key round-trips only when group and track indexes are below 100.
        int rendererIndex = key / 10000;
        int groupIndex = (key - rendererIndex * 10000) / 100;
        return new Triple<>(rendererIndex, groupIndex, key % 100);
    }

    private final void setTrackDisabled(int trackKey, boolean disabled) {
        Triple<Integer, Integer, Integer> indices = this.unpackTrackKey(trackKey);
        int rendererIndex = indices.component1();
        int groupIndex = indices.component2();
        int trackIndex = indices.component3();
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = this.trackSelector.getCurrentMappedTrackInfo();
        // Keys that no longer match the current mapping, through a missing renderer, group or
        // track or an unsupported type, are ignored silently.
        if(mappedTrackInfo != null && mappedTrackInfo.getRendererCount() > rendererIndex) {
            TrackGroupArray trackGroupArray = mappedTrackInfo.getTrackGroups(rendererIndex);
            if(!this.isSupportedTrackType(mappedTrackInfo.getRendererType(rendererIndex))) {
                return;
            }
            if(trackGroupArray.length <= groupIndex) {
                return;
            }
            TrackGroup trackGroup = trackGroupArray.get(groupIndex);
            if(trackGroup.length <= trackIndex) {
                return;
            }
            DefaultTrackSelector.Parameters.Builder parametersBuilder = this.trackSelector.buildUponParameters();
            // Clearing first leaves at most one forced track per renderer; disabling sets no
            // override and turns the renderer off, enabling forces the chosen track and turns it
            // back on.
            parametersBuilder.clearSelectionOverrides(rendererIndex);
            if(!disabled) {
                parametersBuilder.setSelectionOverride(rendererIndex, trackGroupArray, new DefaultTrackSelector.SelectionOverride(groupIndex, trackIndex));
            }
            parametersBuilder.setRendererDisabled(rendererIndex, disabled);
            // Passing the builder applies the new parameters, which makes the selector choose
            // tracks again.
            this.trackSelector.setParameters(parametersBuilder);
        }
    }

    private final int packTrackKey(int rendererIndex, int groupIndex, int trackIndex) {
        // Example: renderer 1, group 2, track 3 gives 10000 + 200 + 3 = 10203.
        return rendererIndex * 10000 + groupIndex * 100 + trackIndex;
    }

    private final int toMediaType(int type) {
        // Converts player track types to MediaPlayer.TrackInfo constants; any other type becomes
        // UNKNOWN.
        return type == C.TRACK_TYPE_AUDIO ? MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO : (type == C.TRACK_TYPE_VIDEO ? MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO : (type == C.TRACK_TYPE_TEXT ? MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE : MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_UNKNOWN));
    }

    @Override
    public void seekTo(long position) {
        this.player.seekTo(position);
    }

    @Override
    public void deselectTrack(int trackKey) {
        this.setTrackDisabled(trackKey, true);
    }

    @Override
    public int getBufferedPercentage() {
        return this.player.getBufferedPercentage();
    }

    @Override
    public long getCurrentPosition() {
        return this.player.getCurrentPosition();
    }

    @Override
    public String getName() {
        return "android-exo";
    }

    @Override
    public long getDuration() {
        // Reports 0 instead of TIME_UNSET while the duration is not yet known.
        return this.player.getDuration() != C.TIME_UNSET ? this.player.getDuration() : 0L;
    }

    @Override
    public List<VideoLayout.Track> getTracks() {
        List<VideoLayout.Track> tracks = new ArrayList<>();
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = this.trackSelector.getCurrentMappedTrackInfo();
        // Before the first track selection there is no mapped info and the list is empty.
        if(mappedTrackInfo != null) {
            int rendererCount = mappedTrackInfo.getRendererCount();
            for(int rendererIndex = 0; rendererIndex < rendererCount; rendererIndex++) {
                TrackGroupArray trackGroupArray = mappedTrackInfo.getTrackGroups(rendererIndex);
                int rendererType = mappedTrackInfo.getRendererType(rendererIndex);
                if(this.isSupportedTrackType(rendererType)) {
                    int groupCount = trackGroupArray.length;
                    for(int groupIndex = 0; groupIndex < groupCount; groupIndex++) {
                        TrackGroup trackGroup = trackGroupArray.get(groupIndex);
                        int trackCount = trackGroup.length;
                        for(int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
                            Format format = trackGroup.getFormat(trackIndex);
                            // Only tracks whose format carries a language are listed, and that
                            // language string is their label.
                            if(format.language != null) {
                                tracks.add(new VideoLayout.Track(this.packTrackKey(rendererIndex, groupIndex, trackIndex), this.toMediaType(rendererType), format.language));
                            }
                        }
                    }
                }
            }
        }
        return tracks;
    }

    @Override
    public boolean isPlaying() {
        return this.player.isPlaying();
    }

    @Override
    public void pause() {
        this.player.pause();
    }

    @Override
    public void play() {
        // Also requested during buffering: a pause made then has cleared play-when-ready.
        if(!this.isPlaying()) {
            this.player.play();
        }
    }

    @Override
    public String getSource() {
        return this.source;
    }

    @Override
    public void setSource(String url) {
        this.source = url;
        Uri uri = Uri.parse(url);
        // The fragment is read before it is stripped; for a URL ending in "#1500" playback starts
        // at 1500 ms, while a non-numeric, zero or negative fragment starts at the default
        // position.
        String fragment = uri.getFragment();
        Long startPosition = null;
        if(uri.getFragment() != null) {
            uri = uri.buildUpon().fragment(null).build();
        }
        if(fragment != null) {
            startPosition = StringsKt.toLongOrNull(fragment);
        }
        MediaItem mediaItem = MediaItem.fromUri(uri);
        if(startPosition != null && startPosition > 0L) {
            // The second argument is the start position in milliseconds.
            this.player.setMediaItem(mediaItem, startPosition);
        }
        else {
            this.player.setMediaItem(mediaItem);
        }
        this.player.setPlayWhenReady(true);
        // onSourceLoaded fires right after prepare is requested, before READY arrives through the
        // state listener.
        this.player.prepare();
        PlayerCallback playerCallback0 = this.getCallback();
        if(playerCallback0 != null) {
            playerCallback0.onSourceLoaded();
        }
    }

    @Override
    public void stop() {
        // Stopping keeps the player usable, so a later setSource can prepare it again.
        this.player.stop();
    }

    @Override
    public void release() {
        // After release the player cannot be used again, so no other method should be called on
        // this instance.
        this.player.release();
    }

    @Override
    public void selectTrack(int trackKey) {
        this.setTrackDisabled(trackKey, false);
    }

    public static final class FactoryHolder {
        /**
         * Private so the static field stays the only instance.
         */
        private FactoryHolder() {
        }

        /**
         * Synchronized so concurrent players do not interleave installing the default cookie
         * handler.
         */
        public final synchronized DataSource.Factory createDataSourceFactory() {
            CookieManager cookieManager = new CookieManager();
            // Cookies are accepted only from the server that sent the response.
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
            CookieHandler.setDefault(cookieManager);
            // Both timeouts are 600000 ms, that is ten minutes.
            return new DefaultHttpDataSource.Factory().setConnectTimeoutMs(600000).setReadTimeoutMs(600000);
        }
    }
}
