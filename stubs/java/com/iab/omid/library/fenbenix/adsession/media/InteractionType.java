// Stand-in for the IAB OM SDK's InteractionType (not served).
package com.iab.omid.library.fenbenix.adsession.media;

public enum InteractionType {
    CLICK
}
