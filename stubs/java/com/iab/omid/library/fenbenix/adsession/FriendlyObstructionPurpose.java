// Stand-in for the IAB OM SDK's FriendlyObstructionPurpose (not served).
package com.iab.omid.library.fenbenix.adsession;

public enum FriendlyObstructionPurpose {
    NOT_VISIBLE, OTHER
}
