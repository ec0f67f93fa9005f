/*
 * Connects a player from PlayerProvider to an IPlayerEventHandler. The adapter registers as the
 * player's listener and turns its callbacks for playing state, volume, surface size and timeline
 * into handler events. Every event carries getCurrentTime, which is the HLS playlist start time in
 * milliseconds plus the playback position. A Handler on the constructing thread's looper polls
 * every 500 ms to push time updates until onFenbenixReleased removes the callback. Events raised
 * before setPlayerEventHandler is called are dropped.
 */
package com.melrino.fenbenix.exo.adapter;

import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;

import com.fenbenix.core.Fenbenix;
import com.fenbenix.core.adapter.IPlayerAdapter;
import com.fenbenix.core.adapter.PlayerProvider;
import com.fenbenix.core.data.SurfaceOrientation;
import com.fenbenix.core.events.IPlayerEventHandler;
import com.fenbenix.core.player.FenbenixPlayer;
import com.fenbenix.core.player.PlayerMode;
import com.melrino.fenbenix.exo.player.IPlayerEvent;
import com.google.android.exoplayer2.source.hls.HlsManifest;

import java.util.List;

public class ExoPlayerAdapter implements IPlayerAdapter, FenbenixPlayer.Listener {
    private IPlayerEventHandler eventHandler;
    /**
     * Records whether the last reported volume was zero, so that the next nonzero volume is
     * reported as an unmute rather than a volume change.
     */
    private boolean muted = false;
    private boolean fullScreen = false;
    /**
     * Makes sure that only the first timeline change is treated as the ready signal.
     */
    private boolean isFirst = true;
    /**
     * Playlist start time in milliseconds, refreshed on each timeline change and added to the
     * player position by getCurrentTime.
     */
    private long startEpoch = 0;
    private final PlayerProvider playerProvider;
    private final IPlayerEvent event;
    private final String source;

    public ExoPlayerAdapter(PlayerProvider playerProvider, IPlayerEvent event, String source) {

        this.playerProvider = playerProvider;
        this.event = event;
        this.source = source;
        Fenbenix.logger.log("Fenbenix: ExoPlayerAdapter");
        // The player delivers the callbacks below to this adapter from the moment of construction.
        this.playerProvider.getPlayer().addListener(this);
        this.playerProvider.getPlayer().setVolume(1f);
        // Start polling required stats

        handlerDuration.postDelayed(runnableDuration, 500);
    }

    /**
     * Runs every 500 ms from the polling runnable. No event is sent while the time is 0 or less,
     * for example when startEpoch is 0 and the position is still 0.
     */
    private void onTimeUpdated() {
        long currentTime = getCurrentTime();
        if (currentTime > 0 && eventHandler != null) {
            eventHandler.timeChanged(currentTime);
        }
    }

    public void onClick() {
        if (eventHandler != null) {
            eventHandler.onClick(getCurrentTime());
        }
    }

    private void onPlay() {
        if (eventHandler != null) {
            eventHandler.onResume(getCurrentTime());
        }
    }

    private void onPause() {
        if (eventHandler != null) {
            eventHandler.onPause(getCurrentTime());
        }
    }

    private void onVolumeChanged() {
        if (eventHandler != null) {
            eventHandler.onVolumeChanged(getCurrentTime());
        }
    }

    private void onMute() {
        if (eventHandler != null) {
            eventHandler.onMute(getCurrentTime());
        }
    }

    private void onUnMute() {
        if (eventHandler != null) {
            eventHandler.onUnMute(getCurrentTime());
        }
    }

    private void onFullscreen() {
        if (eventHandler != null) {
            eventHandler.onFullScreen(getCurrentTime());
        }
    }

    private void onExitFullscreen() {
        if (eventHandler != null) {
            eventHandler.onExitFullScreen(getCurrentTime());
        }
    }

    public void setPlayerMode(PlayerMode mode) {
        if (eventHandler != null) {
            eventHandler.onPlayerModeChanged(mode, getCurrentTime());
        }
    }

    //Player Listener
    @Override
    public void onSeekProcessed() {
        Log.d("SeekProcess", "TRUE");
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        if (isPlaying) {
            onPlay();
        }
        else {
            onPause();
        }
    }

    @Override
    public void onPlayerError(Exception error) {
        Fenbenix.logger.error("Player Error: " + error.getMessage());
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    /**
     * The manifest must be an HlsManifest or null, because the cast throws for any other type. A
     * null manifest gives 0, and otherwise microseconds become milliseconds: 5,000,000 µs gives
     * 5,000 ms.
     */
    private long getStartEpoch(Object manifest) {
        HlsManifest hlsManifest = (HlsManifest) manifest;
        return hlsManifest!= null ? hlsManifest.mediaPlaylist.startTimeUs/1000 : 0;
    }

    @Override
    public void onTimelineChanged(Object timeline, Object manifest, int reason) {
        // onReady
        if(playerProvider != null && playerProvider.getPlayer() != null ) {
            // On the first timeline change, event.onReady receives the source once. fullScreen is
            // also seeded from the view's current size, so later size changes report only real
            // transitions.
            if (isFirst) {
                Fenbenix.logger.log("Fenbenix: readyCallback");
                isFirst = false;

                // Handle source
                event.onReady(source);

                if(this.playerProvider.getPlayerView() != null){
                    fullScreen = checkFullscreenStatus(this.playerProvider.getPlayerView().getWidth(), this.playerProvider.getPlayerView().getHeight());
                }
            }
            // Recomputed on every timeline change so that getCurrentTime follows the start time of
            // the current playlist.
            startEpoch = getStartEpoch(manifest);
            HlsManifest hlsManifest = (HlsManifest) manifest;

            if (hlsManifest != null){
                List<String> hlsTags = hlsManifest.mediaPlaylist.tags;
                // Each tag that starts with #EXT-X-DATERANGE goes whole to the handler. This runs
                // on every timeline change, so the same tag can be reported more than once.
                for(int i=0; i<hlsTags.size(); i++){
                    if(hlsTags.get(i).startsWith("#EXT-X-DATERANGE")) {
                        if (eventHandler != null) {
                            eventHandler.onDateMeta(hlsTags.get(i));
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onSurfaceSizeChanged(int width, int height) {

        // Only transitions are reported: onFullscreen fires once on entering and onExitFullscreen
        // fires once on leaving, while repeated sizes in the same state do nothing.
        if (checkFullscreenStatus(width, height)) {
            if (fullScreen) {
                return;
            }
            fullScreen = true;
            onFullscreen();
            return;
        }
        if (fullScreen) {
            fullScreen = false;
            onExitFullscreen();
        }
    }

    private boolean checkFullscreenStatus( int width, int height) {

        // Outside PlayerMode.Default the surface never counts as full screen.
        if(this.playerProvider.getPlayerMode() != PlayerMode.Default) {
            return false;
        }
        // Selected Screen Size
        SurfaceOrientation surfaceOrientation;
        if (width > height) {
            surfaceOrientation = SurfaceOrientation.LANDSCAPE;
        } else if (width < height) {
            surfaceOrientation = SurfaceOrientation.PORTAIT;
        } else {
            surfaceOrientation = SurfaceOrientation.SQUARE;
        }

        // Mobile Screen Size
        int deviceWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        int deviceHeight = Resources.getSystem().getDisplayMetrics().heightPixels;

        // Device dimensions are swapped to match the surface orientation. A 2400x1080 landscape
        // surface on a 1080x2400 portrait display takes the first branch and checks 2400 >= 2400
        // and 1080 >= 1080, which gives true.
        switch (surfaceOrientation) {
            case LANDSCAPE:
                if (deviceHeight > deviceWidth) {
                    return width >= deviceHeight && height >= deviceWidth;
                } else {
                    return width >= deviceWidth && height >= deviceHeight;
                }
            case PORTAIT:
                if (deviceHeight > deviceWidth) {
                    return width >= deviceWidth && height >= deviceHeight;
                } else {
                    return width >= deviceHeight && height >= deviceWidth;
                }
            case SQUARE:
                return width >= deviceWidth && height >= deviceHeight;
        }

        return false;
    }

    @Override
    public void onVolumeChanged(float volume) {
        // Going from 0.5 to 0 fires onMute, 0 to 0.3 fires onUnMute, and 0.3 to 0.6 fires
        // onVolumeChanged. A repeated 0 fires onMute again.
        if (volume == 0) {
            onMute();
            muted = true;
        }
        else if (muted && volume > 0) {
            onUnMute();
            muted = false;
        }
        else {
            onVolumeChanged();
        }
    }

    // Player Adapter

    public void onFenbenixReleased() {
        // Without this the runnable keeps re-posting itself every 500 ms.
        handlerDuration.removeCallbacks(runnableDuration);
    }

    @Override
    public void setPlayerEventHandler(IPlayerEventHandler handler) {
        this.eventHandler = handler;
    }

    @Override
    public long getCurrentTime() {
        // For example, a startEpoch of 5,000 plus a position of 1,200 gives 6,200 ms.
        return startEpoch + playerProvider.getPlayer().getCurrentPosition();
    }


    // Polling Duration Handler

    private final Handler handlerDuration = new Handler();
    /**
     * Field initializers run before the constructor body, so this runnable already exists when the
     * constructor first posts it.
     */
    private final Runnable runnableDuration = new Runnable() {
        @Override
        public void run() {
            onTimeUpdated();
            // Re-posting itself is what turns this into a 500 ms loop.
            handlerDuration.postDelayed(this, 500);
        }
    };
}
