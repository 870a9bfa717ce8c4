/*
 * Drives FirebaseMessagingService directly. A new token must be stored in the ah_firebase
 * preferences and in Utils.GCM_ID. A message with a notification bundle must post one system
 * notification that opens SplashScreen, and must send its body in a local pushNotification
 * broadcast. A SplashScreen is set up before the service, and a second one set up at the end must
 * leave no notifications.
 */
package com.gardaza.firebase;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.gardaza.AppTestCase;
import com.gardaza.SplashScreen;
import com.gardaza.Utils;
import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Push token and messages. */
public class FirebaseMessagingServiceTest extends AppTestCase {

    @Test
    public void tokenIsKeptAndAnnouncedMessageNotifiesAndTheStartClearsIt() {
        Robolectric.buildActivity(SplashScreen.class).setup();
        FirebaseMessagingService service = Robolectric.setupService(FirebaseMessagingService.class);
        // A unique token, so the stored value cannot be one left by another test.
        String token = unique("token");
        service.onNewToken(token);
        // the start screen's window waits for a frame before its messages run
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(token, app().getSharedPreferences("ah_firebase", Context.MODE_PRIVATE).getString("regId", null));
        assertEquals(token, Utils.GCM_ID);

        // A one-slot array lets the anonymous receiver hand the message back to the test.
        final String[] pushed = new String[1];
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                pushed[0] = intent.getStringExtra("message");
            }
        }, new IntentFilter("pushNotification"));
        // RemoteMessage is built from a Bundle whose notification sub-bundle holds the title and
        // body.
        Bundle notification = new Bundle();
        notification.putString("title", "Bonus");
        notification.putString("body", "You earned 10 points");
        Bundle message = new Bundle();
        message.putBundle("notification", notification);
        service.onMessageReceived(new RemoteMessage(message));
        // Idles the main looper so the local broadcast and the notification are delivered before
        // the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        ShadowNotificationManager notifications = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals(1, notifications.size());
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("Bonus", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("You earned 10 points", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // The content intent's saved intent must target SplashScreen, so a tap on the notification
        // opens the start screen.
        assertEquals(SplashScreen.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("You earned 10 points", pushed[0]);

        Robolectric.buildActivity(SplashScreen.class).setup();
        assertEquals(0, notifications.size());
    }
}
