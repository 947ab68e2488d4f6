/*
 * Receives push messages and token refreshes from Firebase Cloud Messaging. For a message it
 * checks three preference gates in order, then decrypts the "key" and "data" payload fields with
 * the profile's private key and parses the result as JSON. If the JSON's "what" field is "call",
 * it either shows a notification or wakes the device and starts PwService, depending on whether
 * SIP over mobile data is allowed. For a new token it saves the token in preferences and posts a
 * PwEvents.TokenUpdated event carrying both the old and the new token on the default EventBus.
 */
package com.zenvavan.glocomgo.fcm;

import android.os.PowerManager;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.PwService;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.service.CommonNotificationsManager;
import com.zenvavan.glocomgo.utils.KeysHelper;
import com.zenvavan.glocomgo.utils.Logger;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Logger.d(TAG, "Application is connected: " + App.app.isConnected());
        Logger.d(TAG, "From: " + remoteMessage.getFrom());
        // The quit flag is checked first, so a quit app does nothing at all with the message, not
        // even the debug notification below.
        if (App.app.prefs.getBoolean("appQuit", false)) {
            Logger.w(TAG, "Received notification while app is quit, no-op...");
            return ;
        }
        // The debug notification comes before the enabled check, so it still appears when push
        // handling is switched off.
        if (App.app.prefs.getBoolean("PUSH_NOTIFICATIONS_DEBUG", false)) {
            CommonNotificationsManager.getInstance(this).showPushNotificationReceived(remoteMessage.getData().toString());
        }

        if (!App.app.prefs.getBoolean("PUSH_NOTIFICATIONS_ENABLED", true)) {
            Logger.w(TAG, "Got push notification but handling is disabled in settings");
            return ;
        }

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Logger.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        try {
            // Any exception thrown by decryption, JSON parsing or the field reads below is caught
            // at the end of the method and only printed, so the notification-body logging after
            // the catch still runs.
            String decryptedData = KeysHelper.decryptPayload(
                    remoteMessage.getData().get("key"),
                    remoteMessage.getData().get("data"),
                    App.app.profile.getPrivateKey()
            );

            Logger.d(TAG, "decryptedData="+decryptedData);

            JsonObject decodedJson = new Gson().fromJson(decryptedData, JsonObject.class);
            Logger.d(TAG, "decodedJson="+decodedJson);
            // JsonObject.get returns null for a missing member, so a payload without "what" or
            // "from" throws here and ends up in the catch block.
            String type = decodedJson.get("what").getAsString();
            String from = decodedJson.get("from").getAsString();
            switch (type) {
                case "call":
                    // The notification branch is taken only when SIP over mobile is off and the
                    // device is currently on mobile data; in every other case, including no
                    // connection info, the service is started.
                    if (!App.app.prefs.getBoolean("sipOverMobile", false) &&
                            App.app.isMobileConnected()) {
                        Logger.w(TAG, "got call notification but mobile is connected and SIP is disabled on mobile");
                        // Angle brackets become parentheses, so a caller string such as "Ann
                        // <200>" is shown as "Ann (200)".
                        from = from.replace("<", "(").replace(">", ")");
                        CommonNotificationsManager.getInstance(this).showNotificationForCallWhenSipIsDisabled(from);
                        // This return also skips the notification-payload logging at the end of
                        // the method.
                        return;
                    } else {
                        ((PowerManager) getSystemService(POWER_SERVICE))
                                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                                        "com.zenvavan.communicatorgov5play:fcmwakelock")
                                .acquire(60*1000L /*60 seconds*/);
                        PwService.start(this);
                        App.app.sendStartStopEvent();
                    }
                    break;
                // Instant-message payloads and unknown types are decrypted and parsed, but nothing
                // else happens to them.
                case "im":
                    break;
                default:
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Logger.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Called when a new FCM token is generated.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Logger.d(TAG, "Refreshed token: " + token);

        sendRegistrationToServer(token);
    }

    /**
     * Stores the new token in preferences and announces the change together with the old token.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        // The old value is read before it is overwritten, so the event carries both tokens; on the
        // very first token the old one is the empty string.
        String oldToken = App.app.prefs.getString("token", "");
        App.app.prefs.edit().putString("token", token).apply();

        // post new token to App from here
        EventBus.getDefault().post(new PwEvents.TokenUpdated(oldToken, token));

    }
}
