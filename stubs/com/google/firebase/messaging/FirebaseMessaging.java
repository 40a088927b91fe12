// Stand-in for the Firebase Cloud Messaging client, which needs Google's push servers: this install's
// token is made at random once, and subscribed topics are only recorded.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final String token = UUID.randomUUID().toString();
    private final Set<String> topics = new CopyOnWriteArraySet<>();

    public static FirebaseMessaging getInstance() { return INSTANCE; }

    public Task<String> getToken() { return new Task<>(token); }

    public void subscribeToTopic(String topic) { topics.add(topic); }

    public Set<String> topics() { return topics; }
}
