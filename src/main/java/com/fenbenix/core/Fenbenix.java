/*
 * Runs the ad side of a stream: resolves the session URL, turns date metadata into ads, and moves
 * each ad through in, progress and out as the program time advances. resolveUrl and each ad's
 * resolve run on one background executor. The adapter's handler callbacks update the ads map, the
 * playing list and the two controls without locking. onDateMeta hands each new ad the host that
 * resolveUrl last stored. start creates the controls that timeChanged, onClick's caller path and
 * onPlayerModeChanged use, so it must run before the adapter's events.
 */
package com.fenbenix.core;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.fenbenix.core.adapter.IPlayerAdapter;
import com.fenbenix.core.controls.c2a.CallToActionStandardControl;
import com.fenbenix.core.controls.info.SingleAdTimerControl;
import com.fenbenix.core.data.*;
import com.fenbenix.core.events.*;
import com.fenbenix.core.module.dfp.DfpConfig;
import com.fenbenix.core.module.infrastructure.*;
import com.fenbenix.core.module.omid.OmidManager;
import com.fenbenix.core.player.PlayerMode;
import com.fenbenix.core.utility.*;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import org.json.JSONObject;

import java.time.Instant;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BiConsumer;
import java.util.regex.*;

import okhttp3.*;

/**
 * The ad engine, driven by the adapter on the main thread; network work runs on its executor.
 */
public class Fenbenix implements IPlayerEventHandler {

    /**
     * Static, so it is shared by every Fenbenix and by other code that logs through
     * Fenbenix.logger, such as AdEventCollection and OmidManager; a Config logger replaces it for
     * all of them.
     */
    public static ILogger logger = new ILogger() {
        @Override public void log(String content) { Log.i("Fenbenix", content); }
        @Override public void debug(String content) { Log.d("Fenbenix", content); }
        @Override public void error(String content) { Log.e("Fenbenix", content); }
        @Override public void warn(String content) { Log.w("Fenbenix", content); }
    };

    /**
     * Captures a name and either a quoted or a bare value; for ID="42",DURATION=15.5, group 3
     * gives 42 without quotes and group 2 gives 15.5 up to the next comma.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"([^\"]*)\"|[^,]*)");

    private final Config config;
    private final FenbenixEventPipeline eventPipeline = new FenbenixEventPipeline();
    private final OmidManager omid;
    /**
     * With a single thread, resolve calls and ad resolves run one at a time in the order they were
     * submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    // Ads by id; a freed one stays as null, so its tag seen again changes nothing.
    private final Map<Long, FenbenixAd> ads = new LinkedHashMap<>();
    // Ads in play, oldest first; the last one gets clicks and player events.
    private final List<FenbenixAd> playing = new ArrayList<>();
    /**
     * It is written on the executor thread and read in onDateMeta on the caller's thread; volatile
     * makes the latest write visible there.
     */
    private volatile String host;
    private CallToActionStandardControl callToActionControl;
    private SingleAdTimerControl singleAdTimerControl;

    /**
     * OMID is wired to the pipeline and to the player provider before any ad is parsed, so the
     * first ad already gets a session and the run-time views.
     */
    public Fenbenix(Config config) {
        this.config = config;
        if (config.getLogger() != null) logger = config.getLogger();
        omid = new OmidManager(config);
        eventPipeline.addInternalEventListener(omid);
        config.getPlayerProvider().setOmidViewCallback(omid);
    }

    public FenbenixEventPipeline getEventPipeline() {
        return eventPipeline;
    }

    /** Answers the session url, or the request url and a failed "resolve" result. */
    public void resolveUrl(UrlProviderRequest request) {
        // The whole request runs on the executor, so the callback is invoked on that thread, once,
        // whether the request succeeds or fails.
        executor.execute(() -> {
            UrlProviderResponse answer;
            try {
                JSONObject body = new JSONObject();
                DfpConfig dfp = config.getDfp();
                // putOpt skips null values, so an unset dfp field is left out of the body instead
                // of being sent as null.
                if (dfp != null) body.putOpt("playerType", dfp.playerType).putOpt("playerVersion",
                        dfp.playerVersion).putOpt("descriptionUrl", dfp.descriptionUrl);
                Request httpRequest = new Request.Builder().url(request.getUrl())
                        .header("User-Agent", config.getUserAgent())
                        .post(RequestBody.create(MediaType.get("application/json"), body.toString())).build();
                try (Response response = FirebasePerfOkHttpClient.execute(HttpClientProvider.getClient().newCall(httpRequest))) {
                    // A non-2xx status takes the same fallback path as a network error.
                    if (!response.isSuccessful()) throw new Exception("HTTP " + response.code());
                    JSONObject json = new JSONObject(response.body().string());
                    Map<String, UrlProviderResult> data = new HashMap<>();
                    JSONObject results = json.optJSONObject("results");
                    // Each entry under "results" becomes one UrlProviderResult; a missing success
                    // flag reads as false.
                    if (results != null) for (Iterator<String> it = results.keys(); it.hasNext(); ) {
                        String key = it.next();
                        JSONObject result = results.getJSONObject(key);
                        data.put(key, new UrlProviderResult(result.optBoolean("success"), result.optString("message")));
                    }
                    // getString throws when "url" is absent, which also leads to the fallback
                    // answer.
                    answer = new UrlProviderResponse(json.getString("url"), data);
                }
            } catch (Exception e) {
                logger.error("Fenbenix: resolve: " + e);
                answer = new UrlProviderResponse(request.getUrl(),
                        Collections.singletonMap("resolve", new UrlProviderResult(false, e.toString())));
            }
            // The authority, host with port if any, comes from whichever URL is answered, so after
            // a failure it is taken from the request URL.
            host = Uri.parse(answer.getUrl()).getEncodedAuthority();
            request.getCallback().onResponse(answer);
        });
    }

    /** The wrapper has put the controls' tagged views into the player view by now. */
    public void start(IPlayerAdapter adapter) {
        adapter.setPlayerEventHandler(this);
        callToActionControl = new CallToActionStandardControl(config, config.getPlayerProvider());
        singleAdTimerControl = new SingleAdTimerControl(config, config.getPlayerProvider(), eventPipeline);
    }

    public void release() {
        omid.release();
        // Each live ad is freed, then every entry is set to null instead of removed, so ids seen
        // before are still ignored by onDateMeta.
        for (FenbenixAd ad : ads.values()) if (ad != null) ad.free();
        ads.replaceAll((id, ad) -> null);
        playing.clear();
        // shutdownNow interrupts a running job and drops queued ones, so pending resolves and
        // their callbacks may never run.
        executor.shutdownNow();
    }

    @Override
    public void onDateMeta(String dateMeta) {
        // Everything up to the first colon is dropped, and later keys overwrite earlier
        // duplicates.
        Map<String, String> attributes = new HashMap<>();
        Matcher matcher = ATTRIBUTE.matcher(dateMeta.substring(dateMeta.indexOf(':') + 1));
        while (matcher.find()) attributes.put(matcher.group(1), matcher.group(3) != null ? matcher.group(3) : matcher.group(2));
        if (!"fenbenix-ad".equals(attributes.get("CLASS"))) return;
        // A missing or non-numeric ID throws NumberFormatException back to the adapter's call.
        long id = Long.parseLong(attributes.get("ID"));
        // An id seen before, live or already freed, is ignored, so metadata repeated on later
        // segments makes no second ad.
        if (ads.containsKey(id)) return;
        // START-DATE is an ISO-8601 instant turned into epoch milliseconds; DURATION in seconds is
        // rounded to milliseconds, so 15.5 becomes 15500.
        FenbenixAd ad = new FenbenixAd(eventPipeline, attributes.get("X-SESSION-ID"), id,
                Instant.parse(attributes.get("START-DATE")).toEpochMilli(),
                (int) Math.round(Double.parseDouble(attributes.get("DURATION")) * 1000), attributes.get("X-AD-TYPE"));
        ads.put(id, ad);
        ad.resolve(executor, host, config.getUserAgent());
    }

    @Override
    public void timeChanged(long time) {
        // Ads are walked in insertion order, so playing keeps them oldest first; for an ad
        // starting at 10000 with duration 6000, ticks run through time 17000 and the ad goes out
        // at 17001.
        boolean out = false;
        for (Map.Entry<Long, FenbenixAd> entry : ads.entrySet()) {
            FenbenixAd ad = entry.getValue();
            if (ad == null || time < ad.getStartEpoch()) continue;
            if (time > ad.getEndEpoch() + 1000) {
                // Past the end and the second that tick still counts as complete: ad out.
                if (playing.remove(ad)) {
                    global(IFenbenixEventListener::onFenbenixAdOut, ad, time);
                    callToActionControl.hide();
                    out = true;
                }
                // OMID finish and free run even when the first tick already lay past the window
                // and the ad never entered playing.
                omid.finish(ad);
                ad.free();
                // setValue is not a structural change, so the iteration continues, and the key
                // stays for the duplicate check in onDateMeta.
                entry.setValue(null);
                continue;
            }
            if (!playing.contains(ad)) {
                playing.add(ad);
                // On entry only the call-to-action is shown; showControls, which also shows the
                // timer, is used when controls come back after an ad out or after
                // picture-in-picture.
                global(IFenbenixEventListener::onFenbenixAdIn, ad, time);
                callToActionControl.show(ad);
            }
            ad.tick(time);
            global(IFenbenixEventListener::onFenbenixAdProgress, ad, time);
        }
        // An ad out hid the controls: show them for an ad still in play.
        if (out && current() != null) showControls(current());
    }

    /**
     * A new event model is built for each listener, so listeners never share one instance.
     */
    private void global(BiConsumer<IFenbenixEventListener, FenbenixAdEventModel> event, FenbenixAd ad, long time) {
        for (IFenbenixEventListener listener : eventPipeline.getGlobalEvents())
            event.accept(listener, new FenbenixAdEventModel(ad.toModel(), time));
    }

    private FenbenixAd current() {
        return playing.isEmpty() ? null : playing.get(playing.size() - 1);
    }

    private void showControls(FenbenixAd ad) {
        callToActionControl.show(ad);
        singleAdTimerControl.show(ad);
    }

    /**
     * With no ad in play the player event is dropped.
     */
    private void send(AdEventType type, long time) {
        if (current() != null) current().sendByProgramDate(type, time);
    }

    @Override
    public String onClick(long time) {
        // clicked returns the click-through URL or null; with no ad in play the result is null and
        // nothing opens.
        String clickThrough = current() != null ? current().clicked(time) : null;
        if (clickThrough != null) {
            // FLAG_ACTIVITY_NEW_TASK lets the start work from the player view's context when that
            // context is not an Activity.
            config.getPlayerProvider().getPlayerView().getContext().startActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(clickThrough)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        return clickThrough;
    }

    /**
     * Each player event becomes one AdEventType sent to the newest ad in play.
     */
    @Override public void onPause(long time) { send(AdEventType.PAUSE, time); }
    @Override public void onResume(long time) { send(AdEventType.RESUME, time); }
    @Override public void onMute(long time) { send(AdEventType.MUTE, time); }
    @Override public void onUnMute(long time) { send(AdEventType.UNMUTE, time); }
    @Override public void onVolumeChanged(long time) { send(AdEventType.VOLUME_CHANGED, time); }
    @Override public void onFullScreen(long time) { send(AdEventType.FULLSCREEN, time); }
    @Override public void onExitFullScreen(long time) { send(AdEventType.EXIT_FULLSCREEN, time); }

    @Override
    public void onPlayerModeChanged(PlayerMode mode, long time) {
        // Entering picture-in-picture hides both controls; leaving it shows both again only while
        // an ad is in play.
        if (mode == PlayerMode.Pip) {
            callToActionControl.hide();
            singleAdTimerControl.hide();
        } else if (current() != null) showControls(current());
    }
}
