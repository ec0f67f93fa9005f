/*
 * The resolved URL plus results by key; after a failure Fenbenix returns the request URL and one
 * failed "resolve" entry.
 */
package com.fenbenix.core.module.infrastructure;

import java.util.Map;

public class UrlProviderResponse {
    private final String url;
    private final Map<String, UrlProviderResult> data;

    public UrlProviderResponse(String url, Map<String, UrlProviderResult> data) {
        this.url = url;
        this.data = data;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, UrlProviderResult> getData() {
        return data;
    }
}
