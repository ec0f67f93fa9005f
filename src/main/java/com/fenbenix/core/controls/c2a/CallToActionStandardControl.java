/*
 * Shows or hides the standard call-to-action container, a view found by tag inside the player
 * view, and returns it to the caller. Showing happens only in the default player mode; hiding
 * works in any mode.
 */
package com.fenbenix.core.controls.c2a;

import android.view.View;

import com.fenbenix.core.Config;
import com.fenbenix.core.adapter.PlayerProvider;
import com.fenbenix.core.data.FenbenixAd;
import com.fenbenix.core.player.PlayerMode;

public class CallToActionStandardControl implements ICallToActionControl {

    private PlayerProvider playerProvider;
    private View c2aContainer;

    public CallToActionStandardControl(final Config config,
                                       final PlayerProvider playerProvider) {
        if (playerProvider != null && playerProvider.getPlayerView() != null) {
            c2aContainer = playerProvider.getPlayerView().findViewWithTag("c2aStandardContainer");
            this.playerProvider = playerProvider;
        }
    }

    @Override
    public View show(FenbenixAd ad) {
        // playerProvider is assigned only when the container lookup ran, so a non-null container
        // also guarantees playerProvider is set; a null return means nothing was shown.
        if(c2aContainer != null && playerProvider.getPlayerMode() == PlayerMode.Default) {
            c2aContainer.setVisibility(View.VISIBLE);
            return c2aContainer;
        }

        return null;
    }

    @Override
    public View hide() {
        if(c2aContainer != null) {
            c2aContainer.setVisibility(View.GONE);
            return c2aContainer;
        }

        return null;
    }
}
