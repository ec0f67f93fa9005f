/*
 * Declares callbacks for player and ad events, each with a default body, so an implementer
 * overrides only the events it needs; onClick is the only one that returns a value, null by
 * default.
 */
package com.fenbenix.core.events;

import com.fenbenix.core.data.FenbenixAd;
import com.fenbenix.core.player.PlayerMode;

public interface IPlayerEventHandler {
  default void checkAds(String requestUrl) {}

  default void adReceived(FenbenixAd adObject) {}

  default void timeChanged(long setTime) {}

  default String onClick(long time) {
    return null;
  }

  default void onResume(long time) {}

  default void onPause(long time) {}

  default void onFullScreen(long time) {}

  default void onExitFullScreen(long time) {}

  default void onMute(long time) {}

  default void onUnMute(long time) {}

  default void onVolumeChanged(long time) {}

  default void onDateMeta(String dateMeta) {}

  default void onPlayerModeChanged(PlayerMode mode, long time) {}
}
