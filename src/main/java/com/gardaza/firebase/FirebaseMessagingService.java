/*
 * Receives push tokens and messages and passes both on to the app. A new token is saved in the
 * "ah_firebase" preferences as "regId" and announced with a local "registrationComplete"
 * broadcast. A message with a notification part is posted in the notification area and announced
 * with a local "pushNotification" broadcast that carries its body. Local broadcasts reach only
 * receivers registered in this app's process.
 */
package com.gardaza.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.gardaza.R;
import com.gardaza.SplashScreen;
import com.google.firebase.messaging.RemoteMessage;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    /**
     * Keeps the new token as "regId" (SplashScreen sends it as gcm_id) and tells the start screen.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // The token is saved before the broadcast, so a screen that was not listening can still
        // read it from the preferences later.
        SharedPreferences pref = getApplicationContext().getSharedPreferences("ah_firebase", Context.MODE_PRIVATE);
        pref.edit().putString("regId", token).apply();

        // The action names are plain strings; receivers must register for exactly the same text.
        Intent registrationComplete = new Intent("registrationComplete");
        registrationComplete.putExtra("token", token);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    /**
     * Shows the message in the notification area (a tap opens the app) and passes it on to the
     * open screen.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Messages with no notification part, such as data-only messages, are dropped here.
        if (remoteMessage.getNotification() == null) {
            return;
        }
        String title = remoteMessage.getNotification().getTitle();
        String message = remoteMessage.getNotification().getBody();

        Intent intent = new Intent(this, SplashScreen.class);
        // NEW_TASK is needed to start an activity from a service; CLEAR_TOP closes any screens
        // above an existing SplashScreen in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With request code 0 and FLAG_UPDATE_CURRENT, every notification shares one
        // PendingIntent, which is refreshed on each message.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_loading)
                .setContentTitle(title != null ? title : getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is the current time in milliseconds cut down to an int, so each message gets its
        // own notification instead of replacing the last one; two messages in the same millisecond
        // would share an id.
        notificationManager.notify((int) System.currentTimeMillis(), builder.build());

        Intent pushNotification = new Intent("pushNotification");
        // Sent whether or not a screen is listening; message is null when the notification has no
        // body.
        pushNotification.putExtra("message", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);
    }

    /**
     * Clears the app's notifications from the notification area.
     */
    public static void clearNotifications(Context context) {
        // cancelAll removes every notification this app has posted.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }
}
