/*
 * Shows the call-to-action for an ad or hides it, returning a View either way.
 */
package com.fenbenix.core.controls.c2a;

import android.view.View;

import com.fenbenix.core.data.FenbenixAd;

public interface ICallToActionControl {
    View show(FenbenixAd ad);

    View hide();
}
