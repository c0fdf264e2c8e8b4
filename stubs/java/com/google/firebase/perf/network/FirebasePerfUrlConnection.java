package com.google.firebase.perf.network;

/**
 * Stand-in for the Firebase Performance Monitoring SDK (not served by any registry): nothing is
 * measured, the connection is handed back as it is.
 */
public class FirebasePerfUrlConnection {

    public static Object instrument(Object connection) {
        // Returned unwrapped; the SDK wraps it.
        return connection;
    }
}
