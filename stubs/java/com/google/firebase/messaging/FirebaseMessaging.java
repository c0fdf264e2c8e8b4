package com.google.firebase.messaging;

/**
 * Stand-in for the Firebase Cloud Messaging SDK (not served by any registry): no push server is
 * reached, so a topic subscription does nothing.
 */
public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    /**
     * Does nothing; the SDK subscribes.
     */
    public void subscribeToTopic(String topic) {
    }
}
