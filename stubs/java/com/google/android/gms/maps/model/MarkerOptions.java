// Stands in for Play services maps' MarkerOptions.
package com.google.android.gms.maps.model;

/**
 * No getters here; Marker reads these fields directly.
 */
public final class MarkerOptions {
    LatLng position;
    boolean draggable;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }
}
