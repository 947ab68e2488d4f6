/*
 * Checks that events from the PBX session reach app state. It covers settings requests that come
 * back as dashboard updates, hints that reach both memory and the extensions table, avatar
 * changes, call events that keep CallsManager and the call notification in step, and a logout
 * request. Each step goes through PwBusCase's after or request, which clear the captured events,
 * act, then wait for the first instance of the expected type. The checks after a step therefore
 * see only the events posted since that step.
 */
package com.zenvavan.glocomgo.pw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.db.ExtensionsDao;
import com.zenvavan.glocomgo.model.DashboardUpdatedEvent;
import com.zenvavan.glocomgo.pw.events.AvatarChanged;
import com.zenvavan.glocomgo.pw.events.CallStartedEvent;
import com.zenvavan.glocomgo.pw.events.CallStateEvent;
import com.zenvavan.glocomgo.pw.events.CallUpdatedEvent;
import com.zenvavan.glocomgo.pw.events.ExtensionHintEvent;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.sip.events.StopAllServicesEvent;

import org.junit.Test;
import org.pjsip.FarParty;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import pbx.PbxServer;

public class PwEventsTest extends PwBusCase {

    @Test
    public void settingsRequestsComeBackAsDashboardEvents() {
        // setDndStatus comes back as a DashboardUpdatedEvent with dnd_enabled as the string "1",
        // plus exactly one DndSettingsUpdated.
        after(() -> s.setDndStatus(true), DashboardUpdatedEvent.class);
        assertEquals("1", field(app.dashboardResponse, "dnd_enabled").getAsString());
        assertEquals(1, all(PwEvents.DndSettingsUpdated.class).size());

        PwEvents.SetCallForwardingEnabled cf = new PwEvents.SetCallForwardingEnabled();
        cf.enabled = true;
        cf.number = "5551234";
        assertTrue(request(cf, PwEvents.CallForwardingSettingsUpdated.class).isSuccessful());
        // The success reply can arrive before the dashboard changes, so the field is waited on
        // rather than asserted.
        waitFor(() -> field(app.dashboardResponse, "call_forwarding_enabled").getAsBoolean());
        assertEquals("5551234", pbx.getUser("101").cfNumber);

        PwEvents.BlockCallerId cid = new PwEvents.BlockCallerId();
        cid.blocked = true;
        assertNull(request(cid, PwEvents.CallerIdSettingsUpdated.class).getError());
        waitFor(() -> field(app.dashboardResponse, "caller_id_blocked").getAsBoolean());
        cid.blocked = false;
        cid.nextCallOnly = true;
        // With blocked false and nextCallOnly true, the server sets block-next, and the permanent
        // block from the previous request stays on.
        request(cid, PwEvents.CallerIdSettingsUpdated.class);
        assertTrue(pbx.getUser("101").cidBlockNext);
        assertTrue(pbx.getUser("101").cidBlocked);

        // Another extension's change leaves the dashboard alone.
        after(() -> {
            pbx.pushEvent(null, PbxServer.json("event", "event_dnd", "extension", "102", "dnd_on", false));
            // The hint change follows the DND event so there is an event to wait on after it.
            pbx.setHint("102", 1);
        }, ExtensionHintEvent.class);
        assertEquals("1", field(app.dashboardResponse, "dnd_enabled").getAsString());
        assertTrue(all(DashboardUpdatedEvent.class).isEmpty());

        // A fetch replaces the cached dashboard with the server's.
        pbx.getUser("101").dnd = false;
        request(new PwEvents.FetchDashboardData(), PwEvents.DashboardDataFetched.class);
        assertEquals("0", field(app.dashboardResponse, "dnd_enabled").getAsString());
        // The fetched dashboard still shows caller ID blocked from the earlier request.
        assertTrue(field(app.dashboardResponse, "caller_id_blocked").getAsBoolean());
    }

    @Test
    public void hintsReachMemoryAndTable() {
        // A hint event updates both the in-memory extension and its table row.
        after(() -> pbx.setHint("102", 2), ExtensionHintEvent.class);
        assertEquals(2, app.getExtension("102").getHint());
        assertEquals(2, ExtensionsDao.getByExtension(App.db.getReadableDatabase(), "102").getHint());

        // RefreshHints and fetchExtensionHints each read the current hint from the server.
        pbx.getUser("103").hint = 4;
        request(new PwEvents.RefreshHints(), PwEvents.ExtensionsLoaded.class);
        assertEquals(4, ExtensionsDao.getByExtension(App.db.getReadableDatabase(), "103").getHint());
        pbx.getUser("103").hint = 6;
        after(() -> s.fetchExtensionHints("test"), PwEvents.ExtensionsLoaded.class);
        assertEquals(6, app.getExtension("103").getHint());

        // fetchExtensions brings in name changes.
        pbx.getUser("102").name = "Robert Jones";
        after(s::fetchExtensions, PwEvents.ExtensionsLoaded.class);
        assertEquals("Robert Jones", app.getExtension("102").getName());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the files for real
    public void avatarChangedForMeAndOthers() throws Exception {
        File f = new File(app.getCacheDir(), "me.jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // A 4x4 JPEG is enough for a valid image.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        assertTrue(request(new PwEvents.ChangeAvatar(f.toURI().toString()), PwEvents.AvatarChangeResponse.class).isSuccess());
        // AvatarChanged may be posted after the response, so it is waited on separately.
        waitFor(() -> !all(AvatarChanged.class).isEmpty());
        assertEquals(pbx.getUser("101").avatarFileName, app.profile.getAvatarFileName());

        // Another extension's avatar event triggers a download and updates that extension's file
        // name.
        after(() -> pbx.pushEvent(null, PbxServer.json("event", "event_avatar_changed", "from_extension", "102",
                "new_avatar", "b.jpg")), PwEvents.AvatarsDownloaded.class);
        assertEquals("b.jpg", app.getExtension("102").getAvatarFileName());
        // an extension the app does not hold, and a file that is no image
        after(() -> pbx.pushEvent(null, PbxServer.json("event", "event_avatar_changed", "from_extension", "999",
                "new_avatar", "c.jpg")), PwEvents.AvatarsDownloaded.class);
        File text = new File(app.getCacheDir(), "note.txt");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("not an image".getBytes());
        }
        // A file that does not decode as an image makes the avatar change fail.
        assertFalse(request(new PwEvents.ChangeAvatar(text.toURI().toString()), PwEvents.AvatarChangeResponse.class).isSuccess());
    }

    @Test
    public void callEventsKeepCallsAndNotification() {
        // The outgoing SIP Call-ID is mapped to 102 first, so the started call is matched to that
        // extension and keeps its SIP Call-ID.
        app.callsManager.getOutgoingCallIds().put("sip-1", "102");
        String uid = after(() -> pbx.startCall("101", "102", "sip-1"), CallStartedEvent.class).getUid();
        assertEquals(uid, app.callsManager.getCallIds().get("102"));
        assertEquals("sip-1", app.callsManager.getCallByUid(uid).getSipCallId());

        // The SIP leg carries the same Call-ID and the uid header.
        FarParty.incomingCall("\"Bob\" <sip:102@pbx.test>", "Call-ID: sip-1\nx-glocom-id: " + uid);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> true);
        // Clearing the notifications makes the first one afterward come from the connect update.
        nm.cancelAll();
        after(() -> pbx.connectCall(uid), CallUpdatedEvent.class);
        // After the connect, the call model's state field reads 3, and the call notification has
        // the call category.
        assertEquals(3, field(app.callsManager.getCallByUid(uid), "state").getAsInt());
        assertEquals(Notification.CATEGORY_CALL, shadowOf(nm).getAllNotifications().get(0).category);

        // Finishing the call removes it from CallsManager.
        after(() -> pbx.finishCall(uid), CallStateEvent.class);
        assertTrue(app.callsManager.getCalls().isEmpty());
    }

    @Test
    public void logoutRequestStopsEverything() {
        // A logout request posts StopAllServicesEvent, sets appQuit and shows notification 2233.
        // The service then stops itself, and the PBX is left with no ready session.
        after(() -> pbx.requestLogout("101"), StopAllServicesEvent.class);
        assertTrue(app.prefs.getBoolean("appQuit", false));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(2233);
        assertEquals(app.getString(R.string.logged_in_elsewhere), n.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(n.getChannelId());
        waitFor(() -> shadowOf(s).isStoppedBySelf() && pbx.readySessions() == 0);
    }
}
