/*
 * Stand-in for Firebase Messaging's FirebaseMessagingService. Google's push service delivers each
 * push to the app's service declared for com.google.firebase.MESSAGING_EVENT as an intent whose
 * extras hold the push's data; onStartCommand hands them to onMessageReceived as a RemoteMessage.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onMessageReceived(new RemoteMessage(intent.getExtras()));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
