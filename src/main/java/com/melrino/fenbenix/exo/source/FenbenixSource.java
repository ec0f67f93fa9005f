package com.melrino.fenbenix.exo.source;

import android.net.Uri;

/**
 * The session URL with the advertising id (when known), the limit-ad-tracking flag and either the
 * user agent or the application id and version as query parameters.
 */
public class FenbenixSource {
    private final Uri sourceUri;

    public FenbenixSource(String url, String advertisingId, boolean isLAT, String userAgent) {
        sourceUri = base(url, advertisingId, isLAT).appendQueryParameter("userAgent", userAgent).build();
    }

    public FenbenixSource(String url, String advertisingId, boolean isLAT, String applicationId, String appVersion) {
        sourceUri = base(url, advertisingId, isLAT).appendQueryParameter("applicationId", applicationId)
                .appendQueryParameter("appVersion", appVersion).build();
    }

    private static Uri.Builder base(String url, String advertisingId, boolean isLAT) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        if (advertisingId != null) builder.appendQueryParameter("advertisingId", advertisingId);
        return builder.appendQueryParameter("isLAT", String.valueOf(isLAT));
    }

    public Uri getSourceUri() {
        return sourceUri;
    }
}
