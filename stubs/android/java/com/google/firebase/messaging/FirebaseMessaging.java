// Stand-in for Firebase Cloud Messaging (FirebaseMessaging): remembers the topics subscribed to;
// there is no push server behind it.
package com.google.firebase.messaging;

import java.util.HashSet;
import java.util.Set;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final Set<String> topics = new HashSet<String>();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * Any topic is kept here; Firebase rejects names outside its topic pattern.
     */
    public synchronized void subscribeToTopic(String topic) {
        topics.add(topic);
    }
}
