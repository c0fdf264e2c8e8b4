package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Firebase Cloud Messaging SDK's message (not served by any registry): holds the
 * message's data payload.
 */
public class RemoteMessage {
    private final Map<String, String> data;

    /**
     * Builds a message carrying the given data payload, as the push host would.
     */
    public RemoteMessage(Map<String, String> data) {
        this.data = new HashMap<>(data);
    }

    public Map<String, String> getData() {
        return data;
    }
}
