/*
 * Adapts an ExoPlayer Player to FenbenixPlayer in both directions. The FenbenixPlayer calls
 * delegate straight to the Player, and the Player.Listener callbacks fan out to the registered
 * FenbenixPlayer.Listener list. Creating an instance through Factory registers it on the Player at
 * once, and release unregisters it and then releases the Player. The listener list is the only
 * mutable state.
 */
package com.melrino.fenbenix.exo.player;

import android.os.Looper;

import androidx.annotation.NonNull;

import com.fenbenix.core.player.FenbenixPlayer;
import com.google.android.exoplayer2.ExoPlayerLibraryInfo;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * FenbenixPlayer over an ExoPlayer Player. One Player.Listener relays the player's events to every
 * FenbenixPlayer.Listener; timeline changes carry the player's current manifest.
 */
public class ExoFenbenixPlayer implements FenbenixPlayer, Player.Listener {
    private final Player player;
    /**
     * Copy-on-write means each dispatch loop walks a snapshot. A listener that removes itself
     * mid-dispatch therefore neither throws nor makes the others miss the event. Each write copies
     * the array, which suits the rare adds and removes.
     */
    private final List<FenbenixPlayer.Listener> listeners = new CopyOnWriteArrayList<>();

    private ExoFenbenixPlayer(Player player) {
        this.player = player;
        // Registering here means events can arrive before any FenbenixPlayer.Listener has been
        // added, and those events reach no one because the list is still empty.
        player.addListener(this);
    }

    public static class Factory {
        private final Player player;

        public Factory(Player player) {
            this.player = player;
        }

        /**
         * Each call builds a new wrapper that registers itself on the same Player. Releasing any
         * of these wrappers releases that shared Player for all of them.
         */
        public ExoFenbenixPlayer create() {
            return new ExoFenbenixPlayer(player);
        }
    }

    // Player.Listener

    @Override
    public void onTimelineChanged(@NonNull Timeline timeline, int reason) {
        // Only SOURCE_UPDATE maps to DYNAMIC, and every other ExoPlayer reason, PLAYLIST_CHANGED
        // included, maps to PREPARED.
        int fenbenixReason = reason == Player.TIMELINE_CHANGE_REASON_SOURCE_UPDATE
                ? TIMELINE_CHANGE_REASON_DYNAMIC : TIMELINE_CHANGE_REASON_PREPARED;
        // The manifest is read from the Player again for each listener, not taken from the
        // timeline argument, and it can be null when the Player has none.
        for (Listener l : listeners) l.onTimelineChanged(timeline, player.getCurrentManifest(), fenbenixReason);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        for (Listener l : listeners) l.onPlayerStateChanged(playWhenReady, playbackState);
    }

    @Override
    public void onPositionDiscontinuity(@NonNull Player.PositionInfo oldPosition, @NonNull Player.PositionInfo newPosition, int reason) {
        // Both PositionInfo values are dropped, so listeners get only ExoPlayer's reason code,
        // unchanged.
        for (Listener l : listeners) l.onPositionDiscontinuity(reason);
    }

    /**
     * ExoPlayer's onIsLoadingChanged is forwarded under the listener's onLoadingChanged name,
     * while the one-liners below pass their values through untouched.
     */
    @Override public void onIsLoadingChanged(boolean isLoading) { for (Listener l : listeners) l.onLoadingChanged(isLoading); }
    @Override public void onIsPlayingChanged(boolean isPlaying) { for (Listener l : listeners) l.onIsPlayingChanged(isPlaying); }
    @Override public void onPlayerError(@NonNull PlaybackException error) { for (Listener l : listeners) l.onPlayerError(error); }
    @Override public void onSurfaceSizeChanged(int width, int height) { for (Listener l : listeners) l.onSurfaceSizeChanged(width, height); }
    @Override public void onRenderedFirstFrame() { for (Listener l : listeners) l.onRenderedFirstFrame(); }
    @Override public void onVolumeChanged(float volume) { for (Listener l : listeners) l.onVolumeChanged(volume); }

    // FenbenixPlayer

    @Override public void addListener(FenbenixPlayer.Listener listener) { if (listener != null) listeners.add(listener); }
    @Override public void removeListener(FenbenixPlayer.Listener listener) { listeners.remove(listener); }
    @Override @NonNull public Looper getApplicationLooper() { return player.getApplicationLooper(); }
    @Override public Object getCurrentTimeline() { return player.getCurrentTimeline(); }
    @Override @NonNull public String getPlayerVersion() { return ExoPlayerLibraryInfo.VERSION; }
    @Override @NonNull public String getPlayerType() { return "ExoPlayer"; }
    @Override public Object getCurrentManifest() { return player.getCurrentManifest(); }
    @Override public int getPlaybackState() { return player.getPlaybackState(); }
    @Override public boolean isPlaying() { return player.isPlaying(); }
    @Override public boolean isPlayingAd() { return player.isPlayingAd(); }
    /**
     * Returns the Player's PlaybackException, or null while there is no error.
     */
    @Override public Exception getPlaybackError() { return player.getPlayerError(); }
    @Override public long getTotalBufferedDuration() { return player.getTotalBufferedDuration(); }
    @Override public boolean isLoading() { return player.isLoading(); }
    @Override public boolean getPlayWhenReady() { return player.getPlayWhenReady(); }
    @Override public int getPlaybackSuppressionReason() { return player.getPlaybackSuppressionReason(); }
    @Override public long getContentDuration() { return player.getContentDuration(); }
    @Override public long getDuration() { return player.getDuration(); }
    @Override public long getCurrentPosition() { return player.getCurrentPosition(); }
    @Override public long getBufferedPosition() { return player.getBufferedPosition(); }
    @Override public int getBufferedPercentage() { return player.getBufferedPercentage(); }
    @Override public long getContentBufferedPosition() { return player.getContentBufferedPosition(); }
    @Override public long getContentPosition() { return player.getContentPosition(); }
    @Override public void seekTo(int windowIndex, long positionMs) { player.seekTo(windowIndex, positionMs); }
    @Override public void seekTo(long positionMs) { player.seekTo(positionMs); }
    @Override public float getVolume() { return player.getVolume(); }
    @Override public void setVolume(float volume) { player.setVolume(volume); }
    @Override public void seekToDefaultPosition() { player.seekToDefaultPosition(); }
    @Override public void seekToDefaultPosition(int windowIndex) { player.seekToDefaultPosition(windowIndex); }
    /**
     * The previous and next pairs use ExoPlayer's media-item navigation, so they move between
     * playlist items rather than seeking within one.
     */
    @Override public boolean hasPrevious() { return player.hasPreviousMediaItem(); }
    @Override public void previous() { player.seekToPreviousMediaItem(); }
    @Override public boolean hasNext() { return player.hasNextMediaItem(); }
    @Override public void next() { player.seekToNextMediaItem(); }
    @Override public void setPlayWhenReady(boolean playWhenReady) { player.setPlayWhenReady(playWhenReady); }
    @Override public void stop() { player.stop(); }

    /** Resetting the position also clears the media, as the old Player.stop(true) did. */
    @Override
    public void stop(boolean resetPosition) {
        player.stop();
        // Clearing the items changes the timeline; ExoPlayer reports that as PLAYLIST_CHANGED, so
        // listeners see a timeline change mapped to PREPARED.
        if (resetPosition) player.clearMediaItems();
    }

    @Override
    public void release() {
        // Unregistering first keeps events raised during the release from reaching listeners.
        // Afterwards the Player cannot be used by this wrapper or by any other wrapper of it.
        player.removeListener(this);
        player.release();
    }
}
