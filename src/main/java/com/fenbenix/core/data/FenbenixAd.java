/*
 * Holds the tracking state for one ad. resolve fetches the ad's tracking data over HTTP on the
 * given executor, parse turns it into per-type event collections, a click-through URL and
 * ad-verification entries, and then tells internal listeners the ad is parsed. During playback
 * tick maps the position into the start, quartile or completed band and sendByPoisition fires any
 * pending events, notifying pipeline listeners. free detaches the pipeline so later sends do
 * nothing.
 */
package com.fenbenix.core.data;

import android.util.Pair;

import com.fenbenix.core.events.FenbenixAdEventModel;
import com.fenbenix.core.events.FenbenixEventPipeline;
import com.fenbenix.core.events.IFenbenixEventListener;
import com.fenbenix.core.events.IFenbenixInternalEventListener;
import com.fenbenix.core.utility.HttpClientProvider;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FenbenixAd extends FenbenixAdModel {

    private ArrayDeque<AdVerificationEvent> adVerificationEvents;
    private boolean resolved;
    private Map<AdEventType, AdEventCollection> events;
    private boolean completed;
    private String clickThrough;
    private FenbenixEventPipeline eventPipeline;
    private int mid, fq, tq;


    public FenbenixAd(FenbenixEventPipeline fenbenixEventPipeline, String sessionId,
                   long timestamp, long startEpoch, int duration, String type) {
        super(sessionId, timestamp, startEpoch, duration, type);
        this.eventPipeline = fenbenixEventPipeline;
        this.events = new HashMap<>();
        // Integer division: a 20,000 ms ad gives fq 5,000, mid 10,000 and tq 15,000; a 10 ms ad
        // gives 2, 4 and 6.
        this.fq = duration / 4;
        this.tq = this.fq * 3;
        this.mid = this.fq * 2;
    }

    public FenbenixAdModel toModel() {
        return new FenbenixAdModel(this.sessionId, this.timestamp, this.startEpoch, this.duration, this.type);
    }

    public void free() {
        this.eventPipeline = null;
        if(this.adVerificationEvents != null) this.adVerificationEvents.clear();
        this.adVerificationEvents = null;
        if(this.events != null) this.events.clear();
    }

    public void resolve(Executor executor, String host, String userAgent) {
        // The flag is set before the request runs, so a second call never refetches, even if the
        // first request fails.
        if(this.resolved == true) return;
        this.resolved = true;
            executor.execute(() -> {
                String requestUrl = "https://" + host + "/events?sid=" + getSessionId() +
                        "&ts=" + getTimestamp();
                OkHttpClient client = HttpClientProvider.getClient();
                Request request = new Request.Builder()
                                    .url(requestUrl)
                                    .header("User-Agent", userAgent)
                                    .build();
                try (Response response = FirebasePerfOkHttpClient.execute(client.newCall(request))) {
                    if (response.body() != null) {
                        String json = response.body().string();
                        JSONObject jsonObject = new JSONObject(json);
                        // An empty JSON object skips parse, so no collections are built and
                        // onAdParsed is not raised.
                        if(jsonObject.length() > 0) parse(jsonObject, userAgent);
                    }
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                    // On a network or JSON error the ad is freed, which makes every later send a
                    // no-op.
                    free();
                }
            });
    }

    public void parse(JSONObject json, String userAgent) throws JSONException {
        Iterator<String> iterator = json.keys();
        while(iterator.hasNext()) {
            String key = iterator.next();
            if("adVerification".equals(key)) {
                this.parseAdVerificationEvent(json);
                continue;
            }
            this.parseEvent(json, key, userAgent);
        }

        // Listeners are told only after every key is parsed, so they see the full set of
        // collections.
        for(IFenbenixInternalEventListener internalEventListener: this.eventPipeline.getInternalEventListeners()) {
            if(internalEventListener != null) internalEventListener.onAdParsed(this);
        }

        this.resolved = true;
    }

    private void parseEvent(JSONObject json, String name, String userAgent) throws JSONException {
        AdEventType type =  AdEventType.fromName(name);
        if(type == AdEventType.CLICK_URL) {
            JSONArray links = json.getJSONArray(name);
            // A click URL is kept only if no click-through is known yet, and only the first link
            // counts.
            if(links.length() > 0 && this.clickThrough == null) this.clickThrough = links.getString(0);
            return;
        }
        // A click-through value, as an array or a plain string, overrides any earlier one; unlike
        // a click URL it also falls through to be stored as an event collection.
        if(type == AdEventType.CLICK_THROUGH) {
            if(json.optJSONArray(name) != null && json.getJSONArray(name).length() > 0)
                this.clickThrough = json.getJSONArray(name).optString(0);
            else {
                String ct = json.optString(name);
                if(ct.isEmpty() == false) this.clickThrough = ct;
            }
        }
        if(type != null) {
            // The collection is created even when the value is empty or not an array, which still
            // lets sendByPoisition consider that type.
            if (!this.events.containsKey(type)) this.events.put(type, new AdEventCollection(type, userAgent));
            if(json.optJSONArray(name) != null && json.getJSONArray(name).length() > 0) {
                JSONArray array = json.getJSONArray(name);
                for (int i = 0; i < array.length(); i++) {
                    this.events.get(type).push(new Pair<>(type.getName(), array.getString(i)));
                }
            }
        }
    }

    private void parseAdVerificationEvent(JSONObject json) {
        if(this.adVerificationEvents == null) this.adVerificationEvents = new ArrayDeque<>();
        JSONArray adVerification = json.optJSONArray("adVerification");
        // The parsed deque replaces the empty one; without an array the empty deque stays.
        if(adVerification != null) this.adVerificationEvents = AdVerificationEvent.parse(adVerification);
    }

    public String clicked(long programDate) {
        // After completion a click sends nothing and returns null; otherwise the returned URL may
        // still be null when none was parsed.
        if(this.completed == true) return null;
        this.sendByProgramDate(AdEventType.CLICK, programDate);
        return this.clickThrough;
    }

    public void tick(long programDate) {
        long pos = programDate - this.startEpoch;
        // With fq 5,000, a position of 7,000 falls in the first-quartile band; a negative position
        // counts as start.
        if(pos < fq) { // start
           this.sendByPoisition(AdEventType.START, pos);
        } else if(pos >= fq && pos < mid) { // firstQuartile
            this.sendByPoisition(AdEventType.FIRST_QUARTILE, pos);
        } else if(pos >= mid && pos < tq) { // midpoint
            this.sendByPoisition(AdEventType.MID_POINT, pos);
        } else if(pos >= tq && pos < this.duration) { //thirdQuartile
            this.sendByPoisition(AdEventType.THIRD_QUARTILE, pos);
        } else if(pos <= this.duration + 1000) { // completed
            this.sendByPoisition(AdEventType.COMPLETED, pos);
        }
    }

    public void sendByProgramDate(AdEventType eventType, long programDate) {
        long position = programDate - this.startEpoch;
        this.sendByPoisition(eventType, position);
    }

    public void sendByPoisition(AdEventType eventType, long position) {
        // A freed ad has no pipeline and sends nothing.
        if(this.completed == true || this.eventPipeline == null) return;
        // Positions past the end are clamped to the duration for the collections and the pause and
        // resume callbacks.
        long adPosition = Math.min(position, this.duration);

        List<AdEventType> events = new ArrayList<>();
        // Pending impression and start are always sent ahead of the requested event, so a late
        // first tick still reports them in order; each is added only if its collection exists and
        // has not sent yet.
        tryAddEvent(events, AdEventType.IMPRESSION);
        tryAddEvent(events, AdEventType.START);
        tryAddEvent(events, eventType);
        for(AdEventType event: events) {
            this.events.get(event).send(adPosition);

            for(IFenbenixInternalEventListener internalEventListener: this.eventPipeline.getInternalEventListeners()) {
                if(internalEventListener != null) internalEventListener.onAdAdEvent(event, this);
            }

            // Once completed is sent, the early return above blocks every later event, including
            // pause and resume.
            if(event == AdEventType.COMPLETED) this.completed = true;
        }

        // Volume changes notify internal listeners on every call, even when their collection has
        // already sent.
        if(eventType == AdEventType.VOLUME_CHANGED) {
            //Send each time
            for(IFenbenixInternalEventListener internalEventListener: this.eventPipeline.getInternalEventListeners()) {
                if(internalEventListener != null) internalEventListener.onAdAdEvent(eventType, this);
            }
        }

        if(eventType == AdEventType.PAUSE && this.eventPipeline.getGlobalEvents() != null) {
            for(IFenbenixEventListener fenbenixEventListener: this.eventPipeline.getGlobalEvents()) {
                // Listeners get the unclamped position in the event model and the clamped one as
                // the second argument.
                fenbenixEventListener.onFenbenixAdPause(new FenbenixAdEventModel(this.toModel(), position), adPosition);
            }
        }

        if(eventType == AdEventType.RESUME && this.eventPipeline.getGlobalEvents() != null) {
            for(IFenbenixEventListener fenbenixEventListener: this.eventPipeline.getGlobalEvents()) {
                fenbenixEventListener.onFenbenixAdResume(new FenbenixAdEventModel(this.toModel(), position), adPosition);
            }
        }
    }

    private void tryAddEvent(List<AdEventType> output, AdEventType type) {
        if(this.events.containsKey(type) && this.events.get(type).isDidSend() == false && output.contains(type) == false)
            output.add(type);
    }

    public boolean completed() {
        return this.completed;
    }

    public long getId() {
        return this.timestamp;
    }

    public ArrayDeque<AdVerificationEvent> getAdVerificationEvents() {
        return this.adVerificationEvents;
    }
}
