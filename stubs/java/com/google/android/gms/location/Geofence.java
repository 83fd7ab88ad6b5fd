// Stands in for Play services' Geofence and Geofence.Builder: a circular fence kept by request id.
package com.google.android.gms.location;

import java.util.Locale;

public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    final class Builder {
        private String requestId;
        private int transitionTypes;
        private double latitude;
        private double longitude;
        private float radius;
        private long expirationDuration = NEVER_EXPIRE;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long millis) {
            expirationDuration = millis;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        /**
         * No argument is checked, so a missing request id, region or transition type still builds,
         * and expiration defaults to never expiring, where Play services' builder throws for each.
         */
        public Geofence build() {
            final String id = requestId;
            final String text = String.format(Locale.US, "Geofence[CIRCLE id:%s transitions:%d %.6f, %.6f %.0fm, expires:%d]",
                    id, transitionTypes, latitude, longitude, radius, expirationDuration);
            return new Geofence() {
                @Override
                public String getRequestId() {
                    return id;
                }

                @Override
                public String toString() {
                    return text;
                }
            };
        }
    }
}
