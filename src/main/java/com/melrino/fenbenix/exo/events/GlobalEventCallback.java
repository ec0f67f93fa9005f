package com.melrino.fenbenix.exo.events;

import com.fenbenix.core.events.FenbenixAdEventModel;

/**
 * The app's callback for the global ad events; position is the ad position in ms.
 */
public interface GlobalEventCallback {
    void onAdIn(FenbenixAdEventModel event);

    void onAdProgress(FenbenixAdEventModel event);

    void onAdOut(FenbenixAdEventModel event);

    void onAdPause(FenbenixAdEventModel event, long position);

    void onAdResume(FenbenixAdEventModel event, long position);
}
