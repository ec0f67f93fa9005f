package com.melrino.fenbenix.exo.source;

/**
 * Answer of an advertiser provider; advertisingId is null when no id could be had.
 */
public interface IAdvertiserCallback {
    void onAdvertiser(String advertisingId, boolean isLAT);
}
