/*
 * Adds a hidden debug overlay and an empty 32 dp tap target in the top-right corner of the player
 * view. Five taps show the overlay, and a tap while it is visible hides it and resets the count.
 * The overlay's TextView is kept updated by a DebugDateTime that starts when the controller is
 * created. Every view added or removed is reported to the provider's OMID view callback when one
 * exists. stop halts DebugDateTime and removes both views. The player view must be a ViewGroup.
 */
package com.melrino.fenbenix.exo.debug;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenbenix.core.adapter.PlayerProvider;
import com.fenbenix.core.module.omid.obstruction.ViewType;

public class DebugController {

    private final PlayerProvider playerProvider;
    /**
     * The click handler finds the overlay by this tag in the player view rather than through the
     * field.
     */
    private final String TOP_DEBUG_LAYOUT_TAG = "fenbenixTopDebugLayout";
    /**
     * Given in dp and converted to pixels at creation, so at density 3 it becomes 96 px.
     */
    private final int CLICK_VIEW_SIZE = 32;
    private final int MIN_CLICK_COUNT_TO_SHOW_LAYOUT = 5;
    private int clickCount = 0;
    private View clickView;
    private LinearLayout topDebugTextLayout;
    private DebugDateTime debugDateTime;

    public DebugController(PlayerProvider playerProvider){
        this.playerProvider = playerProvider;
        createDebugTextLayout();
        createClickView();
    }

    private void createDebugTextLayout(){
        // Any failure here is printed and swallowed. The overlay may then be missing, and the
        // click handler copes with that by finding nothing.
        try{
            topDebugTextLayout = new LinearLayout(playerProvider.getPlayerView().getContext());
            TextView textView = new TextView(playerProvider.getPlayerView().getContext());
            textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            textView.setPaddingRelative(10, 0, 10, 0);
            textView.setTextSize(10.0f);
            topDebugTextLayout.addView(textView);

            topDebugTextLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            topDebugTextLayout.setBackgroundColor(Color.parseColor("#88000000"));
            topDebugTextLayout.setGravity(Gravity.TOP);
            topDebugTextLayout.setOrientation(LinearLayout.VERTICAL);
            topDebugTextLayout.setTag(TOP_DEBUG_LAYOUT_TAG);
            // Starts hidden and appears only after enough taps on the click view.
            topDebugTextLayout.setVisibility(View.GONE);
            ((ViewGroup) playerProvider.getPlayerView()).addView(topDebugTextLayout);
            // DebugDateTime asserts that the player runs on the main looper; if it does not, the
            // exception is caught above.
            debugDateTime = new DebugDateTime(playerProvider.getPlayer(), textView);
            debugDateTime.start();
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    private void createClickView(){
        clickView = new View(playerProvider.getPlayerView().getContext());
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CLICK_VIEW_SIZE, playerProvider.getPlayerView().getResources().getDisplayMetrics());
        // FrameLayout parameters with top-right gravity assume the player view lays out its
        // children as a FrameLayout.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(size, size);
        layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;

        clickView.setLayoutParams(layoutParams);
        clickView.setOnClickListener(view -> {
            View topDebugLayout = playerProvider.getPlayerView().findViewWithTag(TOP_DEBUG_LAYOUT_TAG);
            if(topDebugLayout == null) return;
            if(topDebugLayout.getVisibility() == View.VISIBLE) {
                // The count is reset so that showing the overlay again takes five more taps.
                clickCount = 0;
                topDebugLayout.setVisibility(View.GONE);
                if(playerProvider.getOmidViewCallback() != null)
                    playerProvider.getOmidViewCallback().onViewRemoved(topDebugLayout);
            }
            else {
                // Taps add up with no time limit, so five taps spread over any span reveal the
                // overlay.
                clickCount++;
                if(clickCount >= MIN_CLICK_COUNT_TO_SHOW_LAYOUT) {
                    topDebugLayout.setVisibility(View.VISIBLE);
                    if(playerProvider.getOmidViewCallback() != null)
                        playerProvider.getOmidViewCallback().onViewAdded(topDebugLayout, ViewType.OTHER);
                }
            }
        });
        ((ViewGroup) playerProvider.getPlayerView()).addView(clickView);
        // The tap target has no background and draws nothing, which is why it is reported as
        // NOT_VISIBLE.
        if(playerProvider.getOmidViewCallback() != null)
            playerProvider.getOmidViewCallback().onViewAdded(clickView, ViewType.NOT_VISIBLE);
    }

    public void stop(){
        if(debugDateTime != null){
            debugDateTime.stop();
        }
        removeViews();
        // Cleared so a second stop skips DebugDateTime.stop, though the views are removed again.
        debugDateTime = null;
    }

    private void removeViews(){
        ((ViewGroup) playerProvider.getPlayerView()).removeView(topDebugTextLayout);
        ((ViewGroup) playerProvider.getPlayerView()).removeView(clickView);
        if(playerProvider.getOmidViewCallback() != null) {
            playerProvider.getOmidViewCallback().onViewRemoved(topDebugTextLayout);
            playerProvider.getOmidViewCallback().onViewRemoved(clickView);
        }
    }

}
