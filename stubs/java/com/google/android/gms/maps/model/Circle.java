// Stands in for Play services maps' Circle: a circle on the map, radius in metres.
package com.google.android.gms.maps.model;

public final class Circle {
    private LatLng center;
    private double radius;
    private int strokeColor;
    private final int fillColor;

    public Circle(CircleOptions options) {
        center = options.center;
        radius = options.radius;
        strokeColor = options.strokeColor;
        fillColor = options.fillColor;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public double getRadius() {
        return radius;
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
    }
}
