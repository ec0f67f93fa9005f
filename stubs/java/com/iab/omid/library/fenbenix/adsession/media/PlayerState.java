// Stand-in for the IAB OM SDK's PlayerState (not served).
package com.iab.omid.library.fenbenix.adsession.media;

public enum PlayerState {
    NORMAL, FULLSCREEN
}
