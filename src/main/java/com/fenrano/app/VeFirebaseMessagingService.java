/*
 * Firebase messaging service that stores new tokens through VeFcm and routes each incoming message
 * either to the WebView sync hook, to a tray notification through PushNotifications, or to both.
 */
package com.fenrano.app;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives FCM tokens and messages:
 *  • type:'sync' data — nudges the WebView to sync.
 *  • notification payload — shown as a tray entry (falls back to a default title).
 *  • other data messages — shown from data.title/body when a title is present.
 */
public class VeFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        try {
            // Saving before delivering matters, because deliverTokenToJs reads the token from the
            // store rather than taking it as an argument.
            VeFcm.saveToken(this, token);
            VeFcm.deliverTokenToJs();
        } catch (Exception ignored) {}
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        try {
            // The channel is set up on every message, before any post can need it.
            PushNotifications.createChannel(this);
            // A missing data map or a missing "type" entry counts as not sync.
            final boolean isSync = "sync".equals(message.getData() != null ? message.getData().get("type") : null);

            // Sync does not exclude display: a sync message that carries a notification payload
            // both asks the page to sync and shows a tray entry.
            if (isSync) VeFcm.triggerSyncInJs();

            // Post the notification payload ourselves as a tray entry.
            RemoteMessage.Notification n = message.getNotification();
            if (n != null) {
                String title = n.getTitle();
                String body  = n.getBody();
                PushNotifications.post(this,
                    (title == null || title.length() == 0) ? "Example App" : title,
                    body == null ? "" : body);
            } else if (!isSync && message.getData() != null) {
                // Data-only alert push: show data.title/body.
                String t = message.getData().get("title");
                String b = message.getData().get("body");
                // This branch is reached only for data-only messages that are not sync; it posts
                // only when the title is non-empty and uses an empty body when none is given.
                if (t != null && t.length() > 0) PushNotifications.post(this, t, b != null ? b : "");
            }
        } catch (Exception ignored) {}
    }
}
