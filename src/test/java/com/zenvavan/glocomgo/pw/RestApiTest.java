/*
 * Tests the app's REST side against the pbx and http fields of PbxTestCase: the usage report and
 * branding fetched when PW init runs, the update check through ApiWorker, and the update
 * notification that leads to UpdateActivity. The listener field appends whatever ApiWorker
 * delivers to results, and checkForUpdates clears that list, starts one check and waits for the
 * first entry, so each call sees only its own outcome. Tests read the requests recorded by http
 * and change its canned update reply, restoring it afterwards.
 */
package com.zenvavan.glocomgo.pw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zenvavan.glocomgo.PbxTestCase;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.service.ApiWorker;
import com.zenvavan.glocomgo.service.CheckUpdateResponse;
import com.zenvavan.glocomgo.service.CommonNotificationsManager;
import com.zenvavan.glocomgo.ui.UpdateActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import pbx.PbxHttp;
import pbx.PbxServer;

public class RestApiTest extends PbxTestCase {

    /** What ApiWorker handed the listener: a CheckUpdateResponse, an error message or a Throwable. */
    private final List<Object> results = new ArrayList<>();

    /**
     * Each callback appends its argument unchanged, so the type of the first entry shows which
     * path ApiWorker took: CheckUpdateResponse, String or Throwable.
     */
    private final ApiWorker.UpdateResponseListener listener = new ApiWorker.UpdateResponseListener() {
        @Override
        public void onResponse(CheckUpdateResponse response) {
            results.add(response);
        }

        @Override
        public void onError(String message) {
            results.add(message);
        }

        @Override
        public void onError(Throwable throwable) {
            results.add(throwable);
        }
    };

    private Object checkForUpdates() {
        // Cleared first so that a result left over from an earlier call cannot end the wait below.
        results.clear();
        ApiWorker.checkForUpdates(PbxServer.LICENSE, "", "5.3.6", PbxServer.PBXWARE_VERSION, "14", "1", "3", "en",
                EMAIL, listener);
        waitFor(() -> !results.isEmpty());
        return results.get(0);
    }

    /** The usage reports of this device (its ANDROID_ID is unique to the test). */
    private long reports() {
        // Counts only report requests whose body carries this device's hash, so reports made under
        // other ANDROID_ID values are not counted.
        return http.requests().stream().filter(r -> r.path.equals(PbxHttp.REPORT_PATH)
                && r.body.contains(app.getImeiSha1Hash())).count();
    }

    private void reconnect() {
        // Removing SOFTBRAND_COMPANY makes the last wait meaningful, because the key reappears
        // only once init has stored branding again.
        app.prefs.edit().remove("SOFTBRAND_COMPANY").commit();
        pbx.dropConnections();
        // Waiting for init to be marked undone keeps the final wait from being met by the state
        // from before the drop.
        waitFor(() -> !app.connectionStatus.isPwInitDone());
        // Advances the main looper's clock three seconds so that work scheduled on it with a delay
        // can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> app.prefs.contains("SOFTBRAND_COMPANY"));
    }

    @Test
    public void initReportsUsageAtMostOnceIn23HoursAndStoresBranding() {
        // A fresh ANDROID_ID for each run gives this device a hash that no earlier request
        // carries, so reports() starts from zero.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "i9-" + System.nanoTime());
        signIn(EMAIL, PASSWORD);
        waitFor(() -> reports() == 1 && app.prefs.contains("SOFTBRAND_COMPANY"));
        assertEquals("Stand-in Telecom", app.prefs.getString("SOFTBRAND_COMPANY", null));
        assertEquals("https://company.example/logo.png", app.prefs.getString("SOFTBRAND_LOGO", null));
        assertEquals("https://company.example/changelog", app.prefs.getString("SOFTBRAND_CHANGELOG", null));
        assertEquals(http.brandingEtag, app.prefs.getString("SOFTBRAND_TS", null));

        // This reconnect reruns init within 23 hours of the first report, so the count must stay
        // at one.
        reconnect();
        assertEquals(1, reports());

        // 82800001 ms is 23 hours (23 × 3,600,000 = 82,800,000) plus 1 ms, so the last report now
        // looks just over 23 hours old and the next init must report again.
        app.prefs.edit().putLong("LAST_REPORT_TIME", System.currentTimeMillis() - 82800001L).commit();
        // With the tenant code changed, the next branding request must go to a path ending in /t7,
        // which the last assertion checks.
        pbx.getUser("101").tenantCode = "t7";
        reconnect();
        waitFor(() -> reports() == 2);
        assertTrue(http.requests().stream().anyMatch(r -> r.path.equals(PbxHttp.BRANDING_PATH + PbxServer.LICENSE + "/t7")));
    }

    @Test
    public void updateCheckDeliversResponseOrError() {
        CheckUpdateResponse response = (CheckUpdateResponse) checkForUpdates();
        assertEquals("5.4.0", response.getVersion());
        assertTrue(http.requests().stream().anyMatch(r -> r.path.equals(PbxHttp.UPDATE_PATH)
                && r.body.contains(PbxServer.LICENSE) && r.body.contains(EMAIL)));

        // Kept so that the finally block can restore the reply for later tests that share http.
        JsonObject update = http.update;
        try {
            // An HTTP 500 reaches the listener as a String message.
            http.updateStatus = 500;
            assertTrue(checkForUpdates() instanceof String);
            http.updateStatus = 200;
            // A 200 reply whose body has code 0 and only a major version reaches
            // onError(Throwable) instead.
            http.update = PbxServer.json("code", 0, "version", PbxServer.json("major", 5));
            assertTrue(checkForUpdates() instanceof Throwable);
        } finally {
            http.updateStatus = 200;
            http.update = update;
        }
    }

    @Test
    public void updateNotificationOpensUpdateActivityWithStoredUpdate() {
        PwService pwService = createService();
        CheckUpdateResponse response = (CheckUpdateResponse) checkForUpdates();
        // True means the service took this response as an update to offer.
        assertTrue(pwService.handleCheckUpdateResponse(response));
        CommonNotificationsManager.getInstance(app).notifyUpdateAvailable("5.4.0");

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted under id 9999 and the intent saved in its content
        // PendingIntent.
        Notification n = shadowOf(nm).getNotification(9999);
        Intent intent = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(UpdateActivity.class.getName(), intent.getComponent().getClassName());
        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
        // notifyUpdateAvailable was given only the version, so the changelog shown here comes from
        // what handleCheckUpdateResponse stored.
        assertEquals("Version 5.4.0", ((TextView) activity.findViewById(R.id.update_version)).getText().toString());
        assertEquals("Fixes and improvements", ((TextView) activity.findViewById(R.id.update_changelog)).getText().toString());

        activity.findViewById(R.id.update_later).performClick();
        // After Later is clicked, the same response is no longer offered.
        assertFalse(pwService.handleCheckUpdateResponse(response));
    }
}
