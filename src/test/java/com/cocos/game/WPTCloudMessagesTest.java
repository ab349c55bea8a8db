/*
 * Checks WPTCloudMessages, the service that receives Firebase messages. Each incoming message and
 * each new token is expected to reach CustomerIOFirebaseMessagingService, which is seen through
 * its log tag. A message with a title and body is expected to be posted as a notification that
 * opens AppActivity. Messages are built as raw bundles of the keys Firebase puts in its message
 * intents.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import io.customer.messagingpush.CustomerIOFirebaseMessagingService;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WPTCloudMessagesTest {
    private WPTCloudMessages service;
    private NotificationManager notifications;

    @Before
    public void createService() {
        service = Robolectric.setupService(WPTCloudMessages.class);
        notifications = service.getSystemService(NotificationManager.class);
    }

    @Test
    public void pushMessageReachesCustomerIoAndPostsANotificationThatOpensTheApp() {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage("com.cocos.game");
        // The service must be declared for the MESSAGING_EVENT action in this package, which is
        // how the platform resolves where to deliver the event.
        assertEquals(WPTCloudMessages.class.getName(), service.getPackageManager().resolveService(event, 0).serviceInfo.name);
        Bundle push = message("1");
        // Setting gcm.n.e to "1" marks a notification message, whose title and body come from the
        // gcm.n.title and gcm.n.body keys.
        push.putString("gcm.n.e", "1");
        push.putString("gcm.n.title", "Title");
        push.putString("gcm.n.body", "Body");
        service.onMessageReceived(new RemoteMessage(push));

        assertEquals("message 1", ShadowLog.getLogsForTag(CustomerIOFirebaseMessagingService.TAG).get(0).msg);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body", notification.extras.getString(Notification.EXTRA_TEXT));
        // The channel that the notification names must already have been created.
        assertNotNull(notifications.getNotificationChannel(notification.getChannelId()));
        assertEquals(AppActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void dataMessagesGiveTheTextAndEmptyOnesPostNothing() {
        Bundle push = message("2");
        push.putString("title", "Data title");
        push.putString("body", "Data body");
        // A message with no title or body is sent first and posts nothing; the data message's own
        // title and body keys give the one notification.
        service.onMessageReceived(new RemoteMessage(message("3")));
        service.onMessageReceived(new RemoteMessage(push));

        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Data title", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Data body", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void newTokenReachesCustomerIo() {
        service.onNewToken("t");

        assertEquals("token t", ShadowLog.getLogsForTag(CustomerIOFirebaseMessagingService.TAG).get(0).msg);
    }

    private static Bundle message(String id) {
        Bundle push = new Bundle();
        // RemoteMessage takes its message id from google.message_id.
        push.putString("google.message_id", id);
        return push;
    }
}
