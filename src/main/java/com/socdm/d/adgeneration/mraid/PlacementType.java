package com.socdm.d.adgeneration.mraid;

// MRAID placement types
public enum PlacementType {
    /**
     * Names match the MRAID placement types inline and interstitial.
     */
    INLINE,
    INTERSTITIAL;
}
