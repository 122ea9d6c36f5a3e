/*
 * Sends a JPush message-received broadcast to the application and checks the notification that
 * results. Its title and message extras become the notification's title and text, and its content
 * intent targets MainActivity.
 */
package com.norrivo.doctor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.norrivo.doctor.app.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JpushReceiverTest {

    // J21: a pushed message becomes a notification that opens MainActivity
    @Test
    public void postsANotificationThatOpensMain() {
        // Runs on the plain Robolectric runner rather than AppTest, so no account is signed in
        // here.
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED")
                .putExtra("cn.jpush.android.TITLE", "New question").putExtra("cn.jpush.android.MESSAGE", "Fever of 39"));
        // Broadcasts are delivered on the main looper, so idling it runs the receiver before the
        // notification manager is queried.
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("New question", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Fever of 39", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
