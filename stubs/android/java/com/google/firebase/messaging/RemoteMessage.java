// Stand-in for Firebase Cloud Messaging (RemoteMessage): a push message built from a Bundle. Its
// string entries are the data map; a nested Bundle under "notification" with "title" and "body"
// is the notification part (none when absent).
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data = new HashMap<String, String>();
    private final Notification notification;

    public RemoteMessage(Bundle bundle) {
        // Every string entry becomes data here; Firebase leaves out its own keys, such as from.
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String) {
                data.put(key, (String) value);
            }
        }
        Bundle n = bundle.getBundle("notification");
        notification = n == null ? null : new Notification(n.getString("title"), n.getString("body"));
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {

        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
