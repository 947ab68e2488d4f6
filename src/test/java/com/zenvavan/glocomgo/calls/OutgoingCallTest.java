/*
 * Places outgoing calls from the dial pad and through PwService.makeCall. It checks the INVITE
 * target, the ongoing-call screen and notification, and the logged duration. It also covers the
 * voicemail button, the one-shot caller-ID list prefix, holding the current call, refusing while a
 * phone call is off-hook, and restarting pjsua. Far-party call ids start at 0 and follow the order
 * in which calls are placed, which the assertions rely on.
 */
package com.zenvavan.glocomgo.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.ui.main.MainActivity;
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity;

import org.junit.Test;
import org.pjsip.FarParty;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

public class OutgoingCallTest extends CallTestCase {

    @Test
    public void dialPadCallIsPlacedAndLogged() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.dialpad_number)).setText("102");
        main.findViewById(R.id.dialpad_call).performClick();

        // The dialed number is sent to the SIP proxy host and port that CallTestCase saved in the
        // profile.
        assertEquals("0 INVITE sip:102@pbx.test:5060", last());
        Intent shown = shadowOf(main).getNextStartedActivity();
        assertEquals(OngoingCallActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals(0, shown.getIntExtra("EXTRA_CALL_ID", -1));
        assertEquals("102", notifications("CH_CALLS_NOTIFS").get(0).extras.getString(Notification.EXTRA_TEXT));

        FarParty.remoteRinging(0);
        FarParty.remoteAnswer(0);
        // Seven seconds of connected time give the logged duration 7; type 1 pairs with out1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        pwService.hangupCall(0);
        assertTrue(notifications("CH_CALLS_NOTIFS").isEmpty());
        assertEquals("102 1 7;102 in0 out1 missed0;", callLog());
    }

    /** Voicemail button, caller-ID list prefix (one-shot), others held, GSM refusal, restart. */
    @Test
    public void makeCallRules() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.dialpad_voicemail).performClick();
        assertEquals("0 INVITE sip:*123@pbx.test:5060", last());
        FarParty.remoteAnswer(0);

        // With the caller-ID number enabled, the next target is the caller-ID list number, the
        // chosen number and the dialed number joined by stars.
        app.prefs.edit().putBoolean("CALLER_ID_NUMBER_ENABLED", true).putString("CALLER_ID_NUMBER", "5550100").apply();
        assertEquals(1, pwService.makeCall("102"));
        List<String> received = FarParty.RECEIVED;
        // Just before the new INVITE, call 0 is put on hold with a sendonly re-INVITE.
        assertEquals("0 re-INVITE sendonly", received.get(received.size() - 2));
        assertEquals("1 INVITE sip:*65*5550100*102@pbx.test:5060", last());
        // The enable flag is cleared after one call, so the prefix applies only once.
        assertFalse(app.prefs.getBoolean("CALLER_ID_NUMBER_ENABLED", true));
        // A 486 busy ends call 1 and leaves call 0 up.
        FarParty.remoteHangup(1, 486);

        // While the device's phone line is off-hook, the dial pad shows a toast and sends no
        // INVITE, so the last message is still call 1's.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        ((EditText) main.findViewById(R.id.dialpad_number)).setText("103");
        main.findViewById(R.id.dialpad_call).performClick();
        assertEquals(app.getString(R.string.action_unavailable_while_phone_call), ShadowToast.getTextOfLatestToast());
        assertTrue(last().startsWith("1 INVITE"));

        // A restart without the flag keeps the remaining call; with the flag it drops the call and
        // registers again.
        pwService.restartPjsua(false);
        assertEquals(1, pwService.getCallsCount());
        pwService.restartPjsua(true);
        assertEquals(0, pwService.getCallsCount());
        assertEquals("0 REGISTER sip:pbx.test:5060;transport=tcp user=101 -> 200", last());
        assertTrue(app.connectionStatus.isSipConnected());
        // Both calls are logged as outgoing with duration 0, and in _id order the prefixed call
        // comes before the voicemail call.
        assertEquals("*65*5550100*102 1 0;*123 1 0;*65*5550100*102 in0 out1 missed0;*123 in0 out1 missed0;", callLog());
    }
}
