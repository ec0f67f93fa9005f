/*
 * Exposes the player view, the player, the current player mode and an OMID view callback, each
 * with a matching setter or getter where present.
 */
package com.fenbenix.core.adapter;

import android.view.View;

import com.fenbenix.core.module.omid.obstruction.OmidViewCallback;
import com.fenbenix.core.player.FenbenixPlayer;
import com.fenbenix.core.player.PlayerMode;

public interface PlayerProvider {
    View getPlayerView();

    FenbenixPlayer getPlayer();

    void setPlayerMode(PlayerMode playerMode);

    PlayerMode getPlayerMode();

    void setOmidViewCallback(OmidViewCallback omidViewCallback);

    OmidViewCallback getOmidViewCallback();
}
