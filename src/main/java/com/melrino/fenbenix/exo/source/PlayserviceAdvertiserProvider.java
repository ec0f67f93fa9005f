/*
 * Reads the advertising id from Google Play services, starting a new thread for each call, and
 * hands the id and the limit-ad-tracking flag to the IAdvertiserCallback.
 */
package com.melrino.fenbenix.exo.source;

import android.content.Context;

import com.fenbenix.core.Fenbenix;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class PlayserviceAdvertiserProvider {

    /**
     * Asks Play services on a background thread; when they can't answer, calls back without an id.
     */
    public static void getFenbenixSource(String url, Context context, IAdvertiserCallback callback) {
        // The thread holds the application context, so no Activity stays referenced while it waits
        // for an answer.
        Context appContext = context.getApplicationContext();
        new Thread(() -> {
            String advertisingId = null;
            boolean isLAT = false;
            try {
                AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(appContext);
                advertisingId = info.getId();
                isLAT = info.isLimitAdTrackingEnabled();
            } catch (Exception e) {
                Fenbenix.logger.error("Fenbenix: no advertising id from Play services: " + e);
            }
            // This runs on the worker thread in both outcomes. If the id was read before a later
            // failure, it is still passed, with isLAT false.
            callback.onAdvertiser(advertisingId, isLAT);
        }).start();
    }
}
