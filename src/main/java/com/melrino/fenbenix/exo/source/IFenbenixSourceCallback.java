/*
 * Receives a built FenbenixSource, whose URI carries the advertiser query parameters.
 */
package com.melrino.fenbenix.exo.source;

public interface IFenbenixSourceCallback {
    void onSourceReceived(FenbenixSource source);
}
