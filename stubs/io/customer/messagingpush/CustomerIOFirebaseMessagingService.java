// Stand-in for Customer.io's push client (a push-marketing service that can't be had): the two
// static calls WPTCloudMessages makes. Nothing is sent anywhere; what it is handed is logged.
package io.customer.messagingpush;

import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;

public class CustomerIOFirebaseMessagingService {
    public static final String TAG = "CustomerIO";

    public static void onMessageReceived(Context context, RemoteMessage remoteMessage, boolean handleNotificationTrigger) {
        Log.i(TAG, "message " + remoteMessage.getMessageId());
    }

    public static void onNewToken(Context context, String token) {
        Log.i(TAG, "token " + token);
    }
}
