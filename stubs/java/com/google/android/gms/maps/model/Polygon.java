// Stand-in for the Google Maps SDK (not served by any registry here): a map that keeps its state and draws nothing.
package com.google.android.gms.maps.model;

public final class Polygon {
    private int fillColor;
    private int strokeColor = 0xff000000;
    private float strokeWidth = 10f;

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float width) {
        strokeWidth = width;
    }
}
