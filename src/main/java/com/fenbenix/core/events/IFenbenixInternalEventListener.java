/*
 * Engine-internal hooks, one when an ad is parsed and one for each tracked event; OmidManager
 * implements both.
 */
package com.fenbenix.core.events;

import com.fenbenix.core.data.AdEventType;
import com.fenbenix.core.data.FenbenixAd;

public interface IFenbenixInternalEventListener {
    void onAdParsed(FenbenixAd ad);

    void onAdAdEvent(AdEventType type, FenbenixAd ad);
}
