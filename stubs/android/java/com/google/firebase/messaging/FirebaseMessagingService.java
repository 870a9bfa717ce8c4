// Stand-in for Firebase Cloud Messaging (FirebaseMessagingService): a plain Service base class
// whose empty callbacks the app's own service overrides; the host or a test calls them with a
// token or a RemoteMessage.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
