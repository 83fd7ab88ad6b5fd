// Stands in for Firebase Performance Monitoring (com.google.firebase:firebase-perf): connections are not measured.
package com.google.firebase.perf.network;

import java.io.IOException;

public class FirebasePerfUrlConnection {
    public static Object instrument(Object connection) throws IOException {
        return connection;
    }
}
