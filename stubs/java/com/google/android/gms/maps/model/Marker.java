// Stands in for Play services maps' Marker: a point on the map.
package com.google.android.gms.maps.model;

public final class Marker {
    private LatLng position;
    private final boolean draggable;

    public Marker(MarkerOptions options) {
        position = options.position;
        draggable = options.draggable;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public boolean isDraggable() {
        return draggable;
    }
}
