// Stand-in for the Google Maps SDK (not served by any registry here): a map that keeps its state and draws nothing.
package com.google.android.gms.maps.model;

public final class Marker {
    private BitmapDescriptor icon;
    private boolean visible;

    public Marker(MarkerOptions options) {
        icon = options.icon;
        visible = options.visible;
    }

    public void showInfoWindow() {
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }
}
