/*
 * Holds the tracking URLs for one ad event and fires them at most once. Each pair carries a label
 * used in log lines and a URL. send issues an asynchronous GET for each URL with the configured
 * user agent.
 */
package com.fenbenix.core.data;

import android.util.Pair;

import com.fenbenix.core.Fenbenix;
import com.fenbenix.core.utility.HttpClientProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class AdEventCollection {
    private final String userAgent;
    private final List<Pair<String, String>> urls = new ArrayList<>();
    /**
     * It is set before any request goes out, so a second send, even while the first's requests are
     * in flight, does nothing.
     */
    private boolean didSend;

    public AdEventCollection(AdEventType type, String userAgent) {
        this.userAgent = userAgent;
    }

    public void push(Pair<String, String> event) {
        urls.add(event);
    }

    public void send(long position) {
        if (didSend) return;
        didSend = true;
        // Requests are enqueued in push order, but they run on OkHttp's threads and can finish in
        // any order; a failure only logs.
        for (Pair<String, String> event : urls) {
            Request request = new Request.Builder().url(event.second).header("User-Agent", userAgent).build();
            HttpClientProvider.getClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Fenbenix.logger.error("Fenbenix: " + event.first + " beacon: " + e);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // The body is not read; closing the response releases its connection.
                    response.close();
                }
            });
        }
    }

    public boolean isDidSend() {
        return didSend;
    }
}
