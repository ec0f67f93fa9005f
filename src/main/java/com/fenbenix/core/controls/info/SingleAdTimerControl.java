/*
 * Drives a countdown overlay, a view group found by tag in the player view, from ad events on the
 * pipeline. It registers itself as a global listener at construction, shows the overlay when a
 * "single" ad comes in while the player is in default mode, hides it on ad out, and on each
 * progress event writes the remaining seconds into a tagged text view and a tagged progress bar.
 * Progress updates apply to both "single" and "last" ads, even though only "single" ads make the
 * overlay visible.
 */
package com.fenbenix.core.controls.info;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenbenix.core.Config;
import com.fenbenix.core.adapter.PlayerProvider;
import com.fenbenix.core.data.FenbenixAdModel;
import com.fenbenix.core.events.FenbenixAdEventModel;
import com.fenbenix.core.events.FenbenixEventPipeline;
import com.fenbenix.core.events.IFenbenixEventListener;
import com.fenbenix.core.player.PlayerMode;

import java.util.Observable;

public class SingleAdTimerControl implements IFenbenixEventListener {

    private PlayerProvider playerProvider;
    private ViewGroup singleAdTimerControl;
    private final FenbenixEventPipeline fenbenixEventPipeline;

    public SingleAdTimerControl(final Config config,
                                final PlayerProvider playerProvider,
                                final FenbenixEventPipeline fenbenixEventPipeline) {
        this.fenbenixEventPipeline = fenbenixEventPipeline;

        if(playerProvider != null && playerProvider.getPlayerView() != null) {
            this.singleAdTimerControl = (ViewGroup) playerProvider.getPlayerView().findViewWithTag("singleAdTimerControl");
            this.playerProvider = playerProvider;
        }

        // Registration happens even when the overlay view is missing; the handlers then do nothing
        // because each checks the view for null first.
        this.fenbenixEventPipeline.addGlobalEvents(this);
    }

    public void onFenbenixAdIn(FenbenixAdEventModel fenbenixAdEventModel) {
        this.show(fenbenixAdEventModel.getAd());
    }

    public void onFenbenixAdOut(FenbenixAdEventModel fenbenixAdEventModel) {
        if(this.singleAdTimerControl != null) this.singleAdTimerControl.setVisibility(View.GONE);
    }

    @Override
    public void onFenbenixAdProgress(FenbenixAdEventModel fenbenixEventModel) {
        // The text and bar are looked up under the second child, so a layout without that child
        // skips the update.
        if(this.singleAdTimerControl != null && this.singleAdTimerControl.getChildAt(1) != null &&
                ("single".equalsIgnoreCase(fenbenixEventModel.getAd().getType()) ||
                        "last".equalsIgnoreCase(fenbenixEventModel.getAd().getType())
                )
        ) {
            // The millisecond difference is cast to int before dividing, then truncated to whole
            // seconds: end 12,500 ms after the program date gives 12.
            int sec = (int)(fenbenixEventModel.getAd().getEndEpoch() - fenbenixEventModel.getProgramDate()) / 1000;
            TextView duration = (TextView) this.singleAdTimerControl.getChildAt(1).findViewWithTag("singleAdTimer");
            if(duration != null) duration.setText(String.valueOf(sec));

            ProgressBar progressBar = (ProgressBar) this.singleAdTimerControl.getChildAt(1).findViewWithTag("singleAdProgressBar");
            if(progressBar != null) {
                // With a 30,000 ms ad the bar max is 30 and progress is the remaining seconds, so
                // the bar shrinks as the ad plays.
                progressBar.setMax(fenbenixEventModel.getAd().getDuration() / 1000);
                progressBar.setProgress(sec);
            }
        }
    }

    @Override
    public void update(Observable o, Object arg) {

    }

    public void show(FenbenixAdModel fenbenixAdModel) {
        // playerProvider is non-null whenever the view is, since both are set together in the
        // constructor.
        if(this.singleAdTimerControl != null &&
                "single".equalsIgnoreCase(fenbenixAdModel.getType()) &&
                playerProvider.getPlayerMode() == PlayerMode.Default
        ) this.singleAdTimerControl.setVisibility(View.VISIBLE);
    }

    public void hide() {
        if(this.singleAdTimerControl != null) this.singleAdTimerControl.setVisibility(View.GONE);
    }
}
