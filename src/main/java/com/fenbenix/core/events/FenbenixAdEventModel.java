/*
 * Pairs an ad's data with the program time of an event; Fenbenix builds a new one for each global
 * listener and event.
 */
package com.fenbenix.core.events;

import com.fenbenix.core.data.FenbenixAdModel;

public class FenbenixAdEventModel {
    private final FenbenixAdModel ad;
    private final long programDate;

    public FenbenixAdEventModel(FenbenixAdModel ad, long programDate) {
        this.ad = ad;
        this.programDate = programDate;
    }

    public FenbenixAdModel getAd() {
        return ad;
    }

    public long getProgramDate() {
        return programDate;
    }
}
