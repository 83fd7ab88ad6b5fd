// Stands in for Play services' GeofencingClient: fences are kept here, and deliverTransition sends an event to their PendingIntent as Play services would.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {
    /** Fences added and not yet removed, by request id. */
    public static final Map<String, Geofence> FENCES = new LinkedHashMap<>();
    private static final Map<String, PendingIntent> INTENTS = new LinkedHashMap<>();

    GeofencingClient() {
    }

    /**
     * Always succeeds: location permission, the number of fences and availability are not checked,
     * so the GeofenceStatusCodes errors never come up here, unlike Play services.
     */
    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        synchronized (FENCES) {
            for (Geofence geofence : request.getGeofences()) {
                FENCES.put(geofence.getRequestId(), geofence);
                INTENTS.put(geofence.getRequestId(), pendingIntent);
            }
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        synchronized (FENCES) {
            List<String> ids = new ArrayList<>();
            for (Map.Entry<String, PendingIntent> entry : INTENTS.entrySet()) {
                if (entry.getValue().equals(pendingIntent)) {
                    ids.add(entry.getKey());
                }
            }
            return removeGeofences(ids);
        }
    }

    public Task<Void> removeGeofences(List<String> requestIds) {
        synchronized (FENCES) {
            FENCES.keySet().removeAll(requestIds);
            INTENTS.keySet().removeAll(requestIds);
        }
        return Tasks.forResult(null);
    }

    /** Sends a transition (Geofence.GEOFENCE_TRANSITION_*) of the given added fences to the PendingIntent they were added with. */
    public static void deliverTransition(Context context, int transition, String... requestIds) throws PendingIntent.CanceledException {
        PendingIntent pendingIntent;
        synchronized (FENCES) {
            pendingIntent = FENCES.containsKey(requestIds[0]) ? INTENTS.get(requestIds[0]) : null;
        }
        if (pendingIntent == null) {
            throw new IllegalArgumentException("No geofence added with id " + requestIds[0]);
        }
        Intent event = new Intent();
        event.putExtra(GeofencingEvent.EXTRA_TRANSITION, transition);
        event.putStringArrayListExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, new ArrayList<>(Arrays.asList(requestIds)));
        pendingIntent.send(context, 0, event);
    }
}
