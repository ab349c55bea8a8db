/*
 * Passes each incoming push message and each new registration token on to the
 * CustomerIOFirebaseMessagingService helpers, and also hands each message to CIOHandler after the
 * helper has processed it.
 */
package com.cocos.game;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.customer.messagingpush.CustomerIOFirebaseMessagingService;

public class WPTCloudMessages extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        boolean dismiss = false;
        CustomerIOFirebaseMessagingService.onMessageReceived(WPTCloudMessages.this, message, dismiss);
        CIOHandler.handleNotification(this, message);

    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        CustomerIOFirebaseMessagingService.onNewToken(getApplicationContext(), token);
    }
}
