/*
 * Carries the URL to resolve and the callback for the answer. Fenbenix.resolveUrl calls it once,
 * on its executor thread, on success and on failure.
 */
package com.fenbenix.core.module.infrastructure;

public class UrlProviderRequest {
    private final String url;
    private final Callback callback;

    public UrlProviderRequest(String url, Callback callback) {
        this.url = url;
        this.callback = callback;
    }

    public String getUrl() {
        return url;
    }

    public Callback getCallback() {
        return callback;
    }

    public interface Callback {
        void onResponse(UrlProviderResponse response);
    }
}
