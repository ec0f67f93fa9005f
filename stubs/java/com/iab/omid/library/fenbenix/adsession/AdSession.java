// Stand-in for the IAB OM SDK's AdSession (not served), simplified: the verification
// resources stand in for the session context. Keeps sessions, ad view, obstructions, events in memory.
package com.iab.omid.library.fenbenix.adsession;

import android.view.View;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdSession {
    public static final List<AdSession> SESSIONS = new CopyOnWriteArrayList<>();
    public final List<VerificationScriptResource> resources;
    public final Map<View, FriendlyObstructionPurpose> obstructions = new ConcurrentHashMap<>();
    public final List<String> events = new CopyOnWriteArrayList<>();
    public volatile View adView;
    public volatile boolean started, finished;

    private AdSession(List<VerificationScriptResource> resources) {
        this.resources = resources;
        SESSIONS.add(this);
    }

    public static AdSession createAdSession(List<VerificationScriptResource> resources) {
        return new AdSession(resources);
    }

    public void registerAdView(View view) { adView = view; }
    public void addFriendlyObstruction(View view, FriendlyObstructionPurpose purpose, String reason) { obstructions.put(view, purpose); }
    public void removeFriendlyObstruction(View view) { obstructions.remove(view); }
    public void start() { started = true; }
    public void finish() { finished = true; }
}
