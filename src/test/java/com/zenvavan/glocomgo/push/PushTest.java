/*
 * Checks the push path. FCM messages handled by MyFirebaseMessagingService either start PwService
 * under a wake lock or end in a notification, depending on the network, a pending logout and the
 * preferences. The tests also check the notification channels, the service-running notification
 * and the token's life on the PBX. deliver runs the service through create and one start command;
 * deliverPush wraps a data map in an FCM message intent. waitForToken blocks until the PBX holds
 * exactly one token and returns it.
 */
package com.zenvavan.glocomgo.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.zenvavan.glocomgo.PbxTestCase;
import com.zenvavan.glocomgo.fcm.MyFirebaseMessagingService;
import com.zenvavan.glocomgo.pw.PwService;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.ui.settings.SettingsActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.Map;

import pbx.PbxPush;
import pbx.PbxServer;

public class PushTest extends PbxTestCase {

    private void deliver(Intent intent) {
        // startCommand takes flags 0 and start id 1, one delivery per call.
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    private void deliverPush(Map<String, String> data) {
        deliver(FirebaseMessagingService.messageIntent("fcm", data));
    }

    private PbxServer.Token waitForToken() {
        // The token is registered after sign-in without blocking it, so the test has to wait for
        // it.
        waitFor(() -> pbx.tokens().size() == 1);
        return pbx.tokens().values().iterator().next();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void callPushWakesDeviceAndStartsService() {
        signIn(EMAIL, PASSWORD);
        // The registered token carries the profile's public key, which pushPayload uses to encrypt
        // for this device.
        assertEquals(app.profile.getPublicKey(), waitForToken().publicKey);
        // Clearing the started services first makes the next started service the one this push
        // started.
        shadowOf(app).clearStartedServices();

        deliverPush(pbx.pushPayload("101", "call", "Bob <102>"));

        assertEquals(PwService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The push holds a wake lock while PwService starts.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void callPushOnMobileDataShowsSipDisabledNotification() {
        signIn(EMAIL, PASSWORD);
        waitForToken();
        // On mobile data a call push starts no service and instead shows a notification with an
        // action.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        shadowOf(app).clearStartedServices();

        deliverPush(pbx.pushPayload("101", "call", "Bob <102>"));

        assertNull(shadowOf(app).getNextStartedService());
        // The notification with actions is the one this push produced.
        Notification n = shadowOf(notifications()).getAllNotifications().stream().filter(x -> x.actions != null).findFirst().get();
        assertTrue(shadowOf(n).getContentText().toString().contains("Bob (102)"));
        // Its first action opens SettingsActivity.
        Intent settings = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
    }

    @Test
    public void pushAfterLogoutRequestIsDropped() {
        signIn(EMAIL, PASSWORD);
        waitForToken();
        // The payload is built before the logout request and delivered after it.
        Map<String, String> data = pbx.pushPayload("101", "call", "Bob <102>");
        pbx.requestLogout("101");
        waitFor(() -> app.prefs.getBoolean("appQuit", false));
        // Notification 2233 carries the signed-in-elsewhere text on the other-notifications
        // channel.
        Notification n = shadowOf(notifications()).getNotification(2233);
        assertEquals("Your account was signed in on another device.", shadowOf(n).getContentText().toString());
        assertEquals("com.zenvavan.communicatorgov5play_CH_OTHER_NOTIFS", n.getChannelId());
        shadowOf(app).clearStartedServices();

        // With the debug preference on, a processed push would show notification 1111, so its
        // absence shows the push was dropped; commit writes the preference before the service
        // reads it.
        app.prefs.edit().putBoolean("PUSH_NOTIFICATIONS_DEBUG", true).commit();
        deliverPush(data);
        assertNull(shadowOf(notifications()).getNotification(1111));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void disabledPushShowsOnlyDebugNotification() {
        app.prefs.edit().putBoolean("PUSH_NOTIFICATIONS_DEBUG", true).putBoolean("PUSH_NOTIFICATIONS_ENABLED", false).commit();
        // The payload is encrypted straight to the profile key, so this test needs no sign-in.
        deliverPush(PbxPush.encrypt(app.profile.getPublicKey(), "{\"what\":\"call\",\"from\":\"102\"}"));
        // With pushes disabled only the debug notification appears, and its big text contains the
        // raw data.
        assertTrue(shadowOf(shadowOf(notifications()).getNotification(1111)).getBigText().toString().contains("data="));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void channelsAndServiceRunningNotification() {
        NotificationManager nm = notifications();
        // Seven channels exist; incoming calls are high importance without a sound, and other
        // notifications have one.
        assertEquals(7, shadowOf(nm).getNotificationChannels().size());
        NotificationChannel incoming = nm.getNotificationChannel("com.zenvavan.communicatorgov5play_CH_INCOMING_CALLS_NOTIFS");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, incoming.getImportance());
        assertNull(incoming.getSound());
        assertNotNull(nm.getNotificationChannel("com.zenvavan.communicatorgov5play_CH_OTHER_NOTIFS").getSound());

        PwService pwService = createService();
        Notification running = shadowOf(pwService).getLastForegroundNotification();
        assertEquals("com.zenvavan.communicatorgov5playCH_SERVICE_RUNNING", running.getChannelId());
        assertEquals("Softphone is running", shadowOf(running).getContentTitle().toString());
    }

    @Test
    public void tokenRegisteredUpdatedStoppedAndDeleted() {
        // A new-token intent stores the token under "token" in the preferences.
        deliver(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN));
        String first = app.prefs.getString("token", "");
        signIn(EMAIL, PASSWORD);
        PbxServer.Token registered = waitForToken();
        assertEquals(first, registered.token);

        // A second token replaces the first on the PBX.
        deliver(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN));
        String second = app.prefs.getString("token", "");
        waitFor(() -> pbx.tokens().containsKey(second));
        assertFalse(pbx.tokens().containsKey(first));

        // After the connections drop and three seconds pass, the token checks in exactly once.
        pbx.dropConnections();
        waitFor(() -> !app.connectionStatus.isPwInitDone());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> pbx.tokens().get(second).checkins == 1);

        // StopNotifications marks the token stopped, after which the PBX builds no call payload.
        EventBus.getDefault().post(new PwEvents.StopNotifications());
        waitFor(() -> pbx.tokens().get(second).stopped);
        assertNull(pbx.pushPayload("101", "call", "Bob <102>"));

        // DeleteToken removes the token from the PBX.
        EventBus.getDefault().post(new PwEvents.DeleteToken());
        waitFor(() -> pbx.tokens().isEmpty());
    }
}
