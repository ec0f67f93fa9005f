/*
 * Adapts IFenbenixEventListener to GlobalEventCallback by passing each of the five ad events
 * one-to-one, with the model and position unchanged.
 */
package com.melrino.fenbenix.exo.events;

import com.fenbenix.core.events.FenbenixAdEventModel;
import com.fenbenix.core.events.IFenbenixEventListener;

import java.util.Observable;

/**
 * Forwards the pipeline's global ad events to the app's callback, when there is one.
 */
public class GlobalEventListener implements IFenbenixEventListener {
    /**
     * Fixed at construction and never replaced, so a listener built with null drops every event
     * for its whole life.
     */
    private final GlobalEventCallback callback;

    public GlobalEventListener(GlobalEventCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onFenbenixAdIn(FenbenixAdEventModel model) {
        if (callback != null) callback.onAdIn(model);
    }

    @Override
    public void onFenbenixAdOut(FenbenixAdEventModel model) {
        if (callback != null) callback.onAdOut(model);
    }

    @Override
    public void onFenbenixAdProgress(FenbenixAdEventModel model) {
        if (callback != null) callback.onAdProgress(model);
    }

    @Override
    public void onFenbenixAdPause(FenbenixAdEventModel model, long position) {
        // The position arrives in ms and is passed on exactly as received.
        if (callback != null) callback.onAdPause(model, position);
    }

    @Override
    public void onFenbenixAdResume(FenbenixAdEventModel model, long position) {
        if (callback != null) callback.onAdResume(model, position);
    }

    @Override
    public void update(Observable o, Object arg) {
    }
}
