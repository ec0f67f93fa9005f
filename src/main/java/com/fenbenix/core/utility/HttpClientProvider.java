/*
 * Shares one OkHttpClient, created when the class loads, among all callers.
 */
package com.fenbenix.core.utility;

import okhttp3.OkHttpClient;

public class HttpClientProvider {
    private static final OkHttpClient client = new OkHttpClient();

    public static OkHttpClient getClient() {
        return client;
    }
}
