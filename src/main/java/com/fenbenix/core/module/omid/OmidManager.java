/*
 * Opens one OMID ad session for each parsed ad and forwards the engine's tracked events to it as
 * ad and media events. Each session registers the player view and gets friendly obstructions from
 * Config and from views reported at run time. A view reported later is added to every open session
 * and remembered for sessions still to come. Sessions are kept by ad id until finish or release
 * closes them, and events for an ad without a session are ignored. Fenbenix registers this class
 * as an internal listener and as the player provider's view callback.
 */
package com.fenbenix.core.module.omid;

import android.view.View;

import com.fenbenix.core.Config;
import com.fenbenix.core.Fenbenix;
import com.fenbenix.core.data.*;
import com.fenbenix.core.events.IFenbenixInternalEventListener;
import com.fenbenix.core.module.omid.obstruction.*;
import com.iab.omid.library.fenbenix.adsession.*;
import com.iab.omid.library.fenbenix.adsession.media.*;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One OMID session per parsed ad, with Config's and run-time friendly obstructions.
 */
public class OmidManager implements IFenbenixInternalEventListener, OmidViewCallback {

    private final Config config;
    /**
     * Remembered so that a session opened after a view was reported still receives that view as an
     * obstruction.
     */
    private final Map<View, ViewType> runtimeViews = new ConcurrentHashMap<>();
    /**
     * Concurrent maps allow the open sessions to be walked while views or sessions are added or
     * removed.
     */
    private final Map<Long, AdSession> sessions = new ConcurrentHashMap<>();

    public OmidManager(Config config) {
        this.config = config;
    }

    @Override
    public void onAdParsed(FenbenixAd ad) {
        List<VerificationScriptResource> resources = new ArrayList<>();
        // A null list of events gives a session with no verification scripts.
        if (ad.getAdVerificationEvents() != null) for (AdVerificationEvent event : ad.getAdVerificationEvents()) {
            try {
                resources.add(VerificationScriptResource.createVerificationScriptResourceWithParameters(
                        event.vendor, new URL(event.javascriptResourceUrl), event.verificationParameters));
            } catch (MalformedURLException e) {
                Fenbenix.logger.error("Fenbenix: OMID: " + e);
            }
        }
        // All obstructions are added before start, so the session begins with the full set.
        AdSession session = AdSession.createAdSession(resources);
        session.registerAdView(config.getPlayerProvider().getPlayerView());
        if (config.getFriendlyObstructions() != null)
            for (View view : config.getFriendlyObstructions()) addObstruction(session, view, ViewType.OTHER);
        for (Map.Entry<View, ViewType> entry : runtimeViews.entrySet()) addObstruction(session, entry.getKey(), entry.getValue());
        session.start();
        sessions.put(ad.getId(), session);
    }

    @Override
    public void onAdAdEvent(AdEventType type, FenbenixAd ad) {
        AdSession session = sessions.get(ad.getId());
        // There is no session before the ad is parsed or after finish or release, and then the
        // event is dropped.
        if (session == null) return;
        MediaEvents media = MediaEvents.createMediaEvents(session);
        switch (type) {
            case IMPRESSION: AdEvents.createAdEvents(session).impressionOccurred(); break;
            // Duration is converted from milliseconds to seconds, so 6000 becomes 6.0.
            case START: media.start(ad.getDuration() / 1000f, volume()); break;
            case FIRST_QUARTILE: media.firstQuartile(); break;
            case MID_POINT: media.midpoint(); break;
            case THIRD_QUARTILE: media.thirdQuartile(); break;
            case COMPLETED: media.complete(); break;
            case PAUSE: media.pause(); break;
            case RESUME: media.resume(); break;
            // All three cases report the player's current volume, not a per-event value.
            case MUTE: case UNMUTE: case VOLUME_CHANGED: media.volumeChange(volume()); break;
            case FULLSCREEN: media.playerStateChange(PlayerState.FULLSCREEN); break;
            case EXIT_FULLSCREEN: media.playerStateChange(PlayerState.NORMAL); break;
            // CLICK_URL and CLICK_THROUGH have no case and report nothing to OMID.
            case CLICK: media.adUserInteraction(InteractionType.CLICK); break;
        }
    }

    private float volume() {
        return config.getPlayerProvider().getPlayer().getVolume();
    }

    /**
     * NOT_VISIBLE maps to its own purpose and every other view type becomes OTHER; no reason text
     * is passed.
     */
    private void addObstruction(AdSession session, View view, ViewType type) {
        session.addFriendlyObstruction(view, type == ViewType.NOT_VISIBLE
                ? FriendlyObstructionPurpose.NOT_VISIBLE : FriendlyObstructionPurpose.OTHER, null);
    }

    @Override
    public void onViewAdded(View view, ViewType viewType) {
        runtimeViews.put(view, viewType);
        for (AdSession session : sessions.values()) addObstruction(session, view, viewType);
    }

    @Override
    public void onViewRemoved(View view) {
        // The view is forgotten for future sessions and removed from every open one.
        runtimeViews.remove(view);
        for (AdSession session : sessions.values()) session.removeFriendlyObstruction(view);
    }

    public void finish(FenbenixAd ad) {
        // The session is removed before it is finished, so later events for this ad find nothing.
        AdSession session = sessions.remove(ad.getId());
        if (session != null) session.finish();
    }

    /**
     * Called from Fenbenix.release; it finishes every open session and drops them all.
     */
    public void release() {
        for (AdSession session : sessions.values()) session.finish();
        sessions.clear();
    }
}
