// Stand-in for the IAB OM SDK's AdEvents (not served): records into the session.
package com.iab.omid.library.fenbenix.adsession;

public class AdEvents {
    private final AdSession session;

    private AdEvents(AdSession session) {
        this.session = session;
    }

    public static AdEvents createAdEvents(AdSession session) {
        return new AdEvents(session);
    }

    public void impressionOccurred() {
        session.events.add("impression");
    }
}
