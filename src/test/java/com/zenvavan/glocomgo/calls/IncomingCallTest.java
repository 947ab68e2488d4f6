/*
 * Drives incoming calls from the far party and checks what the app shows and records. It covers
 * the ringing screen and notification, answering from the notification while another call is up,
 * declining, a cancelled call that becomes a missed-call notification and log entry, auto-answer
 * through a Call-Info header, and the ignore-incoming preference. nextActivity idles the main
 * looper before it reads the next started activity, because launches are posted there. ringing
 * both fetches and checks the first incoming-call notification, so it needs at least one call to
 * be ringing.
 */
package com.zenvavan.glocomgo.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.ui.main.MainActivity;
import com.zenvavan.glocomgo.ui.phone.call.IncomingCallActivity;
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity;

import org.junit.Test;
import org.pjsip.FarParty;
import org.robolectric.Robolectric;

import java.time.Duration;

public class IncomingCallTest extends CallTestCase {
    private static final String BOB = "\"Bob\" <sip:102@pbx.test>";

    private Intent nextActivity() {
        // Without this idle the launch is still queued on the looper, and getNextStartedActivity
        // would return null.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /** The ringing call's notification: "Bob (102)" with Answer and Decline. */
    private Notification ringing() {
        // When two calls ring, index 0 is the notification of the call that was posted first.
        Notification n = notifications("CH_INCOMING_CALLS_NOTIFS").get(0);
        assertEquals("Bob (102)", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(app.getString(R.string.answer), n.actions[0].title.toString());
        assertEquals(app.getString(R.string.decline), n.actions[1].title.toString());
        return n;
    }

    @Test
    public void answeredFromTheNotificationHoldsTheOtherCallAndIsLogged() throws Exception {
        int other = pwService.makeCall("103");
        FarParty.remoteAnswer(other);
        // The x-glocom-id header value becomes the call's uid, which is stored both under the
        // caller's extension 102 and under the SIP Call-ID.
        int id = FarParty.incomingCall(BOB, "x-glocom-id: 1700000000.42\nCall-ID: bob-1");
        assertEquals("1700000000.42", app.callsManager.getCallIds().get("102"));
        assertEquals("1700000000.42", app.callsManager.getSipCallIdsToUid().get("bob-1"));
        assertEquals(IncomingCallActivity.class.getName(), nextActivity().getComponent().getClassName());

        // Index 0 is the Answer action, as ringing checks.
        ringing().actions[0].actionIntent.send();
        Intent answer = nextActivity();
        assertEquals(OngoingCallActivity.class.getName(), answer.getComponent().getClassName());
        Robolectric.buildActivity(OngoingCallActivity.class, answer).setup();
        // Answering puts the already-connected call to 103 on hold with a sendonly re-INVITE
        // before Bob's leg gets its 200.
        assertTrue(FarParty.RECEIVED.contains(other + " re-INVITE sendonly"));
        assertEquals(id + " 200", last());
        assertTrue(notifications("CH_INCOMING_CALLS_NOTIFS").isEmpty());

        // Three seconds pass on the clock before the hangup, which gives the logged duration of 3
        // in "102 0 3", with type 0 paired with in1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        FarParty.remoteHangup(id, 200);
        assertEquals("102 0 3;102 in1 out0 missed0;", callLog());
    }

    @Test
    public void declinedFromTheNotificationIsNotLogged() throws Exception {
        int id = FarParty.incomingCall(BOB, "");
        IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class, nextActivity()).setup().get();
        assertEquals("Bob", ((TextView) screen.findViewById(R.id.activity_incoming_call_name)).getText().toString());
        ringing().actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        // 603 is the SIP Decline response sent back to the caller.
        assertEquals(id + " 603", last());
        assertEquals(0, pwService.getCallsCount());
        assertTrue(notifications("CH_INCOMING_CALLS_NOTIFS").isEmpty());
        // A declined call writes nothing to either table.
        assertEquals("", callLog());

        // two calls ring: each notification declines its own
        int first = FarParty.incomingCall(BOB, "");
        Notification firstRinging = ringing();
        FarParty.incomingCall("<sip:103@pbx.test>", "");
        // The first call's Decline is sent after the second call has posted its own notification,
        // and the 603 must still go to the first call's id.
        firstRinging.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(first + " 603", last());
    }

    @Test
    public void cancelledCallIsMissedUnlessCompletedElsewhere() throws Exception {
        FarParty.incomingCall(BOB, "");
        // The 103 call ends with 200 while ringing, which counts as completed elsewhere, so no
        // missed-call notification appears.
        FarParty.remoteHangup(FarParty.incomingCall("<sip:103@pbx.test>", ""), 200);
        assertTrue(notifications("CH_MISSED_CALLS_NOTIFS").isEmpty());
        // Ending Bob's call (id 0) with 487 makes it missed: it gets a notification, an extra row
        // of type 2 with duration 0, and the missed flag.
        FarParty.remoteHangup(0, 487);
        Notification missed = notifications("CH_MISSED_CALLS_NOTIFS").get(0);
        assertEquals("Bob (102)", missed.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(notifications("CH_INCOMING_CALLS_NOTIFS").isEmpty());
        assertEquals("102 2 0;102 in0 out0 missed1;", callLog());

        // The missed notification's content intent opens MainActivity, whose list shows that one
        // entry as "Missed, 102, …".
        missed.contentIntent.send();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, nextActivity()).setup().get();
        ListView list = main.findViewById(R.id.main_list);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Bob", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertTrue(((TextView) row.findViewById(android.R.id.text2)).getText().toString().startsWith("Missed, 102, "));
    }

    @Test
    public void autoAnswerHeaderAnswersAndShowsTheCall() {
        // answer-after=0 makes the app answer with 200 at once and open OngoingCallActivity for
        // that id, with no ringing notification.
        int id = FarParty.incomingCall(BOB, "Call-Info: <sip:pbx.test>;answer-after=0");
        assertEquals(id + " 200", last());
        Intent shown = nextActivity();
        assertEquals(OngoingCallActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals(id, shown.getIntExtra("EXTRA_CALL_ID", -1));
        assertTrue(notifications("CH_INCOMING_CALLS_NOTIFS").isEmpty());
    }

    @Test
    public void ignoredIncomingCallShowsNothing() {
        // With this preference set, an incoming call starts no activity and posts no notification.
        app.prefs.edit().putBoolean("IGNORE_INCOMING_CALLS", true).apply();
        FarParty.incomingCall(BOB, "");
        assertNull(nextActivity());
        assertTrue(notifications("CH_INCOMING_CALLS_NOTIFS").isEmpty());
    }
}
