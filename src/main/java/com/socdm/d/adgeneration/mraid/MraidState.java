/*
 * Five MRAID container states, from LOADING through DEFAULT, RESIZED and EXPANDED to HIDDEN.
 */
package com.socdm.d.adgeneration.mraid;

// MRAIDの状態
public enum MraidState {
    LOADING,
    DEFAULT,
    RESIZED,
    EXPANDED,
    HIDDEN;
}
