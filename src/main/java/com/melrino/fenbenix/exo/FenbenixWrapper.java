/*
 * Sets up and tears down one Fenbenix engine around a PlayerProvider. init adds hidden standard ad
 * views to the player view when asked, then builds the ExoPlayerAdapter and passes this wrapper in
 * as its IPlayerEvent. onReady starts the engine with that adapter, and release detaches the
 * adapter, stops the debug views and releases the engine. The adapter field links these steps, so
 * init has to run before onReady, setPlayerMode or release can use it.
 */
package com.melrino.fenbenix.exo;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenbenix.core.Config;
import com.fenbenix.core.Fenbenix;
import com.fenbenix.core.adapter.PlayerProvider;
import com.fenbenix.core.events.FenbenixEventPipeline;
import com.fenbenix.core.module.infrastructure.UrlProviderRequest;
import com.fenbenix.core.player.PlayerMode;
import com.melrino.fenbenix.exo.adapter.ExoPlayerAdapter;
import com.melrino.fenbenix.exo.debug.DebugController;
import com.melrino.fenbenix.exo.models.CustomInteractionViews;
import com.melrino.fenbenix.exo.player.IPlayerEvent;

/**
 * Joins the ExoPlayer adapter, the standard ad views and the debug views to the Fenbenix engine.
 */
public class FenbenixWrapper implements IPlayerEvent {
    private final PlayerProvider playerProvider;
    private final Fenbenix fenbenix;
    private ExoPlayerAdapter adapter;
    private DebugController debugController;

    public FenbenixWrapper(PlayerProvider playerProvider, Config config) {
        this.playerProvider = playerProvider;
        // The engine is built from config here, before any view or adapter exists, so
        // getEventPipeline and resolveUrl already work before init.
        this.fenbenix = new Fenbenix(config);
    }

    public FenbenixEventPipeline getEventPipeline() {
        return fenbenix.getEventPipeline();
    }

    public void resolveUrl(UrlProviderRequest request) {
        fenbenix.resolveUrl(request);
    }

    /**
     * The standard views go into the player view before the engine starts, as its controls look
     * them up by tag when it does.
     */
    public void init(String url, CustomInteractionViews views, boolean debug) {
        // The cast requires the provider's view to be a ViewGroup, because the views below are
        // added to it as children.
        ViewGroup playerView = (ViewGroup) playerProvider.getPlayerView();
        Context context = playerView.getContext();
        if (views.getCallToActionButton().isStandard()) {
            FrameLayout container = new FrameLayout(context);
            container.setTag("c2aStandardContainer");
            TextView button = new TextView(context);
            button.setText("Learn more");
            container.addView(button);
            // The lambda reads the adapter field when the click happens, so it reaches the adapter
            // assigned further down even though that assignment comes later.
            container.setOnClickListener(view -> adapter.onClick());
            // GONE keeps the container hidden and out of the layout until it is made visible.
            container.setVisibility(View.GONE);
            // -2 is WRAP_CONTENT, and the gravity puts the button in the bottom-end corner. Each
            // call to init adds another container.
            playerView.addView(container, new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.END));
        }
        if (views.getSingleAdTimerControl().isStandard()) {
            LinearLayout timer = new LinearLayout(context);
            timer.setTag("singleAdTimerControl");
            TextView label = new TextView(context);
            label.setText("Ad");
            timer.addView(label);
            LinearLayout info = new LinearLayout(context);
            info.setOrientation(LinearLayout.VERTICAL);
            TextView seconds = new TextView(context);
            seconds.setTag("singleAdTimer");
            info.addView(seconds);
            // The horizontal style attribute gives a determinate bar instead of the default
            // spinner.
            ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setTag("singleAdProgressBar");
            info.addView(progressBar);
            timer.addView(info);
            timer.setVisibility(View.GONE);
            playerView.addView(timer, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START));
        }
        adapter = new ExoPlayerAdapter(playerProvider, this, url);
        // The debug controller exists only when debug is true, which is why release checks it for
        // null.
        if (debug) debugController = new DebugController(playerProvider);
    }

    @Override
    public void onReady(String source) {
        // Starts the engine with the adapter that init built, so init must have run before this.
        fenbenix.start(adapter);
    }

    public void setPlayerMode(PlayerMode mode) {
        // Before init there is no adapter, and the mode is dropped rather than kept for later.
        if (adapter != null) adapter.setPlayerMode(mode);
    }

    /** The adapter also leaves the player, so a released engine gets no more playlist tags. */
    public void release() {
        if (adapter != null) {
            adapter.onFenbenixReleased();
            playerProvider.getPlayer().removeListener(adapter);
        }
        if (debugController != null) debugController.stop();
        // The engine is released even when init never ran.
        fenbenix.release();
    }
}
