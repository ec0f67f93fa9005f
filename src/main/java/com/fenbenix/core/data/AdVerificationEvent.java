/*
 * Parses a JSON array of verification entries into vendor, script URL and parameters. OmidManager
 * turns each entry into a verification script resource.
 */
package com.fenbenix.core.data;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayDeque;

public class AdVerificationEvent {
    public final String vendor;
    public final String javascriptResourceUrl;
    public final String verificationParameters;

    private AdVerificationEvent(JSONObject json) {
        vendor = json.optString("vendor");
        javascriptResourceUrl = json.optString("javascriptResourceUrl");
        verificationParameters = json.optString("verificationParameters");
    }

    /**
     * Entries that are not JSON objects are skipped, order is kept, and an empty array gives an
     * empty deque; absent fields take optString's default.
     */
    public static ArrayDeque<AdVerificationEvent> parse(JSONArray array) {
        ArrayDeque<AdVerificationEvent> events = new ArrayDeque<>();
        for (int i = 0; i < array.length(); i++) {
            if (array.optJSONObject(i) != null) events.add(new AdVerificationEvent(array.optJSONObject(i)));
        }
        return events;
    }
}
