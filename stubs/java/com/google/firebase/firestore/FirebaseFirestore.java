// Stands in for Cloud Firestore (com.google.firebase:firebase-firestore): one instance per FirebaseApp.
package com.google.firebase.firestore;

import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps only one instance per app name; it holds no data and offers no reads, writes or settings.
 */
public class FirebaseFirestore {
    private static final Map<String, FirebaseFirestore> instances = new HashMap<>();

    private FirebaseFirestore() {
    }

    public static synchronized FirebaseFirestore getInstance(FirebaseApp app) {
        FirebaseFirestore firestore = instances.get(app.getName());
        if (firestore == null) {
            firestore = new FirebaseFirestore();
            instances.put(app.getName(), firestore);
        }
        return firestore;
    }
}
