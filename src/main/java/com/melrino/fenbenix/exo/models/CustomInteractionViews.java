/*
 * Pairs the call-to-action and single-ad timer settings that FenbenixWrapper.init reads, and init
 * adds the matching standard view for each setting whose isStandard is true. init dereferences
 * both settings, so both must be non-null.
 */
package com.melrino.fenbenix.exo.models;

import com.melrino.fenbenix.exo.player.CallToActionButton;
import com.melrino.fenbenix.exo.player.SingleAdTimerControl;

public class CustomInteractionViews {
    private final CallToActionButton callToActionButton;
    private final SingleAdTimerControl singleAdTimerControl;

    public CustomInteractionViews(CallToActionButton callToActionButton, SingleAdTimerControl singleAdTimerControl) {
        this.callToActionButton = callToActionButton;
        this.singleAdTimerControl = singleAdTimerControl;
    }

    public CallToActionButton getCallToActionButton() {
        return callToActionButton;
    }

    public SingleAdTimerControl getSingleAdTimerControl() {
        return singleAdTimerControl;
    }
}
