package com.zenvavan.glocomgo.calls;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.PbxTestCase;
import com.zenvavan.glocomgo.pw.PwService;

import org.junit.Before;
import org.pjsip.FarParty;

import java.util.List;

import pbx.PbxServer;

/** Calls through PwService and the pjsua stand-in, signed in as alice (101) without a PBX session. */
public abstract class CallTestCase extends PbxTestCase {
    protected PwService pwService;

    @Before
    public void startSip() {
        app.profile.setEmail(EMAIL).setPassword(PASSWORD).setServerAddress(PbxServer.HOST).setServerPort(pbx.getPort())
                .setExtension("101").setSecret("sip-101-secret").setSipProxy("pbx.test").setSipPort(5060)
                .setVoicemailNumber("*123").setCallerIdListNumber("*65").save();
        pwService = createService();
    }

    /** Notifications on the channel whose id ends with the given name, e.g. "CH_CALLS_NOTIFS". */
    protected List<Notification> notifications(String channel) {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        all.removeIf(n -> !n.getChannelId().endsWith(channel));
        return all;
    }

    /** "number type duration" of each call_log_extra row, and the call_log flags, oldest first. */
    protected static String callLog() {
        StringBuilder b = new StringBuilder();
        try (Cursor c = App.db.getReadableDatabase().rawQuery("SELECT cle_number, cle_type, cle_duration FROM call_log_extra ORDER BY _id", null)) {
            while (c.moveToNext()) b.append(c.getString(0)).append(' ').append(c.getInt(1)).append(' ').append(c.getLong(2)).append(';');
        }
        try (Cursor c = App.db.getReadableDatabase().rawQuery("SELECT cl_number, cl_incoming, cl_outgoing, cl_missed FROM call_log ORDER BY _id", null)) {
            while (c.moveToNext()) b.append(c.getString(0)).append(" in").append(c.getInt(1)).append(" out").append(c.getInt(2)).append(" missed").append(c.getInt(3)).append(';');
        }
        return b.toString();
    }

    /** What the far side got last. */
    protected static String last() {
        return FarParty.RECEIVED.get(FarParty.RECEIVED.size() - 1);
    }
}
