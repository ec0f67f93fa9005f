package com.fenbenix.core.player;

import android.os.Looper;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Player abstraction used by the ad layer. Positions and durations are in milliseconds, and volume
 * runs from 0.0 to 1.0. Listener callbacks report the changes that the getters expose. The
 * instance must not be used after release().
 */
public interface FenbenixPlayer {

  /**
   * SOURCE retention keeps this annotation out of the compiled classes. It only lets lint check
   * that an int argument is one of the listed constants. At runtime the value is a plain int, and
   * nothing rejects other numbers.
   */
  @Documented
  @Retention(RetentionPolicy.SOURCE)
  @IntDef({
    // These names cover the values 0 to 4 with no gaps, although the constants below are declared
    // out of order. A new reason needs the next unused number and an entry in this list, or lint
    // will flag its use.
    DISCONTINUITY_REASON_PERIOD_TRANSITION,
    DISCONTINUITY_REASON_SEEK,
    DISCONTINUITY_REASON_SEEK_ADJUSTMENT,
    DISCONTINUITY_REASON_AD_INSERTION,
    DISCONTINUITY_REASON_INTERNAL
  })
  @interface DiscontinuityReason {}
  /**
   * Reason for a position discontinuity caused by entering or leaving an ad within the current
   * window.
   */
  int DISCONTINUITY_REASON_AD_INSERTION = 3;
  /** Reason for a position discontinuity caused by an internal transition or data update. */
  int DISCONTINUITY_REASON_INTERNAL = 4;
  /**
   * Reason for a position discontinuity caused by the playback transitioning from one period in the
   * timeline to the next.
   */
  int DISCONTINUITY_REASON_PERIOD_TRANSITION = 0;
  /** Reason for a position discontinuity caused by a seek. */
  int DISCONTINUITY_REASON_SEEK = 1;
  /** Reason for a position discontinuity caused by an adjustment of the seek position. */
  int DISCONTINUITY_REASON_SEEK_ADJUSTMENT = 2;

  /**
   * Same source-only check as DiscontinuityReason, applied to the reason passed to
   * onTimelineChanged.
   */
  @Documented
  @Retention(RetentionPolicy.SOURCE)
  @IntDef({
    // Values are 0, 1 and 2. A new reason needs both a constant and an entry here.
    TIMELINE_CHANGE_REASON_PREPARED,
    TIMELINE_CHANGE_REASON_RESET,
    TIMELINE_CHANGE_REASON_DYNAMIC
  })
  @interface TimelineChangeReason {}
  /** Timeline changed as a result of the player being prepared. */
  int TIMELINE_CHANGE_REASON_PREPARED = 0;
  /** Timeline changed as a result of a reset. */
  int TIMELINE_CHANGE_REASON_RESET = 1;
  /** Timeline changed as a result of a source update (e.g. loading a chunk in a live stream). */
  int TIMELINE_CHANGE_REASON_DYNAMIC = 2;

  /** The state when the player is doing nothing. */
  int STATE_IDLE = 1;
  /** The player is not able to immediately play from the current position. */
  int STATE_BUFFERING = 2;
  /** The player is able to immediately play from the current position. */
  int STATE_READY = 3;
  /** The player finished playing all media. */
  int STATE_ENDED = 4;

  /** Playback is not suppressed. */
  int PLAYBACK_SUPPRESSION_REASON_NONE = 0;
  /** Playback will be suppressed due to loss of transient focus. */
  int PLAYBACK_SUPPRESSION_REASON_TRANSIENT_AUDIO_FOCUS_LOSS = 1;
  /** Possible reasons for playback being suppressed even though {@link #getPlayWhenReady()}. */
  @Documented
  @Retention(RetentionPolicy.SOURCE)
  @IntDef({
    // Lint-only check for getPlaybackSuppressionReason. NONE (0) means playback is not suppressed.
    // Any other value only matters while getPlayWhenReady() is true.
    PLAYBACK_SUPPRESSION_REASON_NONE,
    PLAYBACK_SUPPRESSION_REASON_TRANSIENT_AUDIO_FOCUS_LOSS
  })
  public @interface PlaybackSuppressionReason {}

  /**
   * Every callback has an empty default, so a listener overrides only the events it needs. Adding
   * a callback with a default does not break existing implementations.
   */
  interface Listener {

    /** Called when the source has been loaded. */
    default void onSourceLoaded() {}
    /**
     * Called when the value of {@link #isLoading()} changes.
     *
     * @param isLoading Whether the source is currently being loaded.
     */
    default void onLoadingChanged(boolean isLoading) {}

    /**
     * playbackState is one of the STATE constants, numbered 1 to 4 starting at STATE_IDLE, so 0 is
     * never a valid state.
     */
    default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {}

    /**
     * This reports isPlaying(), which differs from getPlayWhenReady(). Playback can be requested
     * while the player is still buffering or suppressed.
     */
    default void onIsPlayingChanged(boolean isPlaying) {}

    default void onSeekProcessed() {}
    /** Called when an error occurs. */
    default void onPlayerError(@NonNull Exception error) {}
    /**
     * Called when a position discontinuity occurs.
     *
     * @param reason The {@link DiscontinuityReason} that caused the position discontinuity.
     */
    default void onPositionDiscontinuity(@DiscontinuityReason int reason) {}
    /**
     * Called when the current timeline and/or manifest has been updated.
     *
     * @param timeline The latest timeline. May be null.
     * @param manifest The latest manifest. May be null.
     * @param reason The {@link TimelineChangeReason} responsible for this timeline change.
     */
    default void onTimelineChanged(
        @Nullable Object timeline, @Nullable Object manifest, @TimelineChangeReason int reason) {}
    /** Called when the player changes the surface size. */
    default void onSurfaceSizeChanged(int width, int height) {}
    /** Called when the first frame of a video is rendered. */
    default void onRenderedFirstFrame() {}

    default void onVolumeChanged(float volume) {}
  }

  /**
   * Adds a listener to receive player updates.
   *
   * @param listener The listener to be added.
   */
  void addListener(@Nullable FenbenixPlayer.Listener listener);

  /**
   * Removes a listener of player updates.
   *
   * @param listener The listener to be removed.
   */
  void removeListener(@Nullable FenbenixPlayer.Listener listener);

  /** Returns the instance's {@link Looper}. */
  @NonNull
  Looper getApplicationLooper();

  /**
   * Returns the current timeline. May be null.
   *
   * @see Listener#onTimelineChanged(Object, Object, int)
   */
  @Nullable
  Object getCurrentTimeline();

  @NonNull
  String getPlayerVersion();

  @NonNull
  String getPlayerType();

  /**
   * Returns the current manifest. May be null.
   *
   * @see Listener#onTimelineChanged(Object, Object, int)
   */
  @Nullable
  Object getCurrentManifest();

  /**
   * Returns the state of the player.
   *
   * @return One of the {@code STATE} constants defined in this interface.
   */
  int getPlaybackState();

  /**
   * Returns whether the player is playing.
   *
   * @return Whether the player is playing.
   */
  boolean isPlaying();

  /**
   * Returns whether the player is currently playing an ad.
   *
   * @return whether an ad is playing.
   */
  boolean isPlayingAd();

  /**
   * Returns the error that has caused the playback to fail, as reported via {@link
   * Listener#onPlayerError(Exception)}.
   *
   * @return The error, or null.
   */
  @Nullable
  Exception getPlaybackError();

  /** Returns the total buffered duration. */
  long getTotalBufferedDuration();

  /**
   * Returns whether the source is currently being loaded.
   *
   * @return Whether source is currently being loaded.
   * @see Listener#onLoadingChanged(boolean)
   */
  boolean isLoading();

  /**
   * Whether the player should be playing when {@link #getPlaybackState} is ready.
   *
   * @see Listener#onPlayerStateChanged(boolean, int)
   */
  boolean getPlayWhenReady();

  /**
   * Returns the reason why playback is suppressed even though {@link #getPlayWhenReady()} is {@code
   * true}, or {@link #PLAYBACK_SUPPRESSION_REASON_NONE} if playback is not suppressed.
   */
  public @PlaybackSuppressionReason int getPlaybackSuppressionReason();

  /**
   * Returns the duration of the currently playing content.
   *
   * @return The duration of the currently playing content, in milliseconds.
   */
  long getContentDuration();

  /**
   * Returns the duration of the current timeline window.
   *
   * @return The duration of the current timeline window in milliseconds.
   */
  long getDuration();

  /**
   * Returns the playback position.
   *
   * @return The playback position, in milliseconds.
   */
  long getCurrentPosition();

  /**
   * Returns the buffered position in the currently playing window.
   *
   * @return The buffered position in the currently playing window in milliseconds.
   */
  long getBufferedPosition();

  /**
   * Returns an estimate of the percentage in the currently playing window up to which data is
   * buffered.
   */
  int getBufferedPercentage();

  /** Returns an estimate of the position in the current content up to which data is buffered. */
  long getContentBufferedPosition();

  /**
   * Returns the playback position in the current content.
   *
   * @return The playback position in the current content, in milliseconds.
   */
  long getContentPosition();

  /**
   * Seeks to the given position in the given timeline window.
   *
   * @param timelineWindowIndex The index of the timeline window.
   * @param positionMs The desired seek position of specified window in milliseconds.
   */
  void seekTo(int timelineWindowIndex, long positionMs);

  /**
   * Seeks to the given position in the current timeline window.
   *
   * @param positionMs The desired seek position in milliseconds.
   */
  void seekTo(long positionMs);

  /**
   * Returns the currently set volume level.
   *
   * @return A value between 0.0 (mute) and 1.0 (unity gain).
   */
  float getVolume();

  /**
   * Sets the playing volume.
   *
   * @param volume A value between 0.0 (mute) and 1.0 (unity gain).
   */
  void setVolume(float volume);

  /**
   * Seeks to the default position of the current timeline window.
   *
   * @see #getCurrentTimeline()
   */
  void seekToDefaultPosition();

  /**
   * Seeks to the default position associated with the specified timeline window.
   *
   * @param windowIndex The index of the timeline window.
   */
  void seekToDefaultPosition(int windowIndex);

  /** Returns whether there is a previous window in the timeline. */
  boolean hasPrevious();


  /** Seeks to the previous window in the timeline. */
  void previous();

  /** Returns whether there is a next window in the timeline. */
  boolean hasNext();

  /** Seeks to the next window in the timeline. */
  void next();

  /** Sets whether playback should proceed when the player is ready. */
  void setPlayWhenReady(boolean playWhenReady);

  /**
   * Releases the player. The player must not be used after calling this method.
   */
  void release();

  /**
   * Stops the player.
   *
   * @param resetPosition Whether to reset the playback position.
   */
  void stop(boolean resetPosition);

  /** Stops the player. */
  void stop();
}
