/*
 * Plain data for one ad: session id, timestamp, start in epoch milliseconds, duration in
 * milliseconds and type, with the end derived from start and duration.
 */
package com.fenbenix.core.data;

public class FenbenixAdModel {
    protected String sessionId;
    protected long timestamp;
    protected long startEpoch;
    protected int duration;
    protected String type;

    public FenbenixAdModel(String sessionId, long timestamp, long startEpoch, int duration, String type) {
        this.sessionId = sessionId;
        this.timestamp = timestamp;
        this.startEpoch = startEpoch;
        this.duration = duration;
        this.type = type;
    }

    public String getSessionId() {
        return sessionId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getStartEpoch() {
        return startEpoch;
    }

    /**
     * For a start of 10000 and a duration of 6000 this is 16000; Fenbenix.timeChanged keeps the ad
     * in play until a second after it.
     */
    public long getEndEpoch() {
        return startEpoch + duration;
    }

    public int getDuration() {
        return duration;
    }

    public String getType() {
        return type;
    }
}
