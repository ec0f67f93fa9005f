/*
 * PlayerProvider that holds a player and a view, both fixed at construction, plus two values that
 * can be set later: the player mode, which is Default until set, and the OMID view callback, which
 * is null until set. The setters replace the current value without any checks.
 */
package com.fenbenix.core.player;

import android.view.View;

import com.fenbenix.core.adapter.PlayerProvider;
import com.fenbenix.core.module.omid.obstruction.OmidViewCallback;

public class PlayerProviderImpl implements PlayerProvider {
    private final FenbenixPlayer player;
    private final View playerView;
    private PlayerMode playerMode = PlayerMode.Default;
    private OmidViewCallback omidViewCallback;

    public PlayerProviderImpl(FenbenixPlayer player, View playerView) {
        this.player = player;
        this.playerView = playerView;
    }

    @Override
    public View getPlayerView() {
        return playerView;
    }

    @Override
    public FenbenixPlayer getPlayer() {
        return player;
    }

    @Override
    public void setPlayerMode(PlayerMode playerMode) {
        this.playerMode = playerMode;
    }

    @Override
    public PlayerMode getPlayerMode() {
        return playerMode;
    }

    @Override
    public void setOmidViewCallback(OmidViewCallback omidViewCallback) {
        // Only one callback is held at a time, so setting another replaces it and null clears it.
        this.omidViewCallback = omidViewCallback;
    }

    @Override
    public OmidViewCallback getOmidViewCallback() {
        return omidViewCallback;
    }
}
