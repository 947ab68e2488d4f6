// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (firebase-messaging, not
// served; its push server can't be had). A run or test delivers what FCM would by starting the
// app's messaging service with messageIntent(...) (a data message -> onMessageReceived) or with
// ACTION_NEW_TOKEN (a new token is made -> onNewToken). Callbacks run in onStartCommand.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Map;

public class FirebaseMessagingService extends Service {

    public static final String ACTION_MESSAGE = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    /** The intent delivering a data message; set its class to the app's service to start it. */
    public static Intent messageIntent(String from, Map<String, String> data) {
        Intent intent = new Intent(ACTION_MESSAGE).putExtra(RemoteMessage.KEY_FROM, from);
        for (Map.Entry<String, String> entry : data.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        return intent;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_NEW_TOKEN.equals(intent.getAction())) {
            FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
            instanceId.deleteInstanceId();
            onNewToken(instanceId.getToken());
        } else if (intent != null && ACTION_MESSAGE.equals(intent.getAction())) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
