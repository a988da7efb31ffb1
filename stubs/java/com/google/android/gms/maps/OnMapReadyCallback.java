// Stand-in for the Google Maps SDK (not served by any registry here): a map that keeps its state and draws nothing.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
