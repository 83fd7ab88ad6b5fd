// Stands in for Play services' LocationCallback: receives the fixes FusedLocationProviderClient passes on.
package com.google.android.gms.location;

public class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
