// Stand-in for the IAB OM SDK's MediaEvents (not served): records into the session.
package com.iab.omid.library.fenbenix.adsession.media;

import com.iab.omid.library.fenbenix.adsession.AdSession;

public class MediaEvents {
    private final AdSession session;

    private MediaEvents(AdSession session) {
        this.session = session;
    }

    public static MediaEvents createMediaEvents(AdSession session) {
        return new MediaEvents(session);
    }

    private void add(Object event) { session.events.add(String.valueOf(event)); }
    /**
     * Unlike the OM SDK, accepts a non-positive duration or a volume outside 0 to 1.
     */
    public void start(float duration, float volume) { add("start " + duration + " " + volume); }
    public void firstQuartile() { add("firstQuartile"); }
    public void midpoint() { add("midpoint"); }
    public void thirdQuartile() { add("thirdQuartile"); }
    public void complete() { add("complete"); }
    public void pause() { add("pause"); }
    public void resume() { add("resume"); }
    public void volumeChange(float volume) { add("volumeChange " + volume); }
    public void adUserInteraction(InteractionType type) { add(type); }
    public void playerStateChange(PlayerState state) { add(state); }
}
