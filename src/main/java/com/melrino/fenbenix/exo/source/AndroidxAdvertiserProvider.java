/*
 * Reads the advertising id through the androidx ads identifier library. isAvailable reports
 * whether the device has a provider for it. getFenbenixSource asks for the id asynchronously and
 * answers the IAdvertiserCallback once, either with the id and the limit-ad-tracking flag or, on
 * failure, with null and false.
 */
package com.melrino.fenbenix.exo.source;

import android.content.Context;

import androidx.ads.identifier.AdvertisingIdClient;
import androidx.ads.identifier.AdvertisingIdInfo;

import com.fenbenix.core.Fenbenix;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;

public class AndroidxAdvertiserProvider {

    public static boolean isAvailable(Context context) {
        return AdvertisingIdClient.isAdvertisingIdProviderAvailable(context);
    }

    public static void getFenbenixSource(String url, Context context, IAdvertiserCallback callback) {
        Futures.addCallback(AdvertisingIdClient.getAdvertisingIdInfo(context), new FutureCallback<AdvertisingIdInfo>() {
            @Override
            public void onSuccess(AdvertisingIdInfo info) {
                callback.onAdvertiser(info.getId(), info.isLimitAdTrackingEnabled());
            }

            @Override
            public void onFailure(Throwable t) {
                Fenbenix.logger.error("Fenbenix: no advertising id from androidx: " + t);
                callback.onAdvertiser(null, false);
            }
        }, MoreExecutors.directExecutor());
    }
}
