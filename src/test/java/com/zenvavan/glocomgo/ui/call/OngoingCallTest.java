/*
 * Drives OngoingCallActivity under Robolectric against a signed-in PwService, the PBX test server
 * (pbx) and FarParty, which records what the app sends it as "callId text" strings in RECEIVED.
 * Most tests go through answerBob, which fills the shared fields s, callId and screen; click,
 * moreOption and next act on screen and so must run after it. Each UI action is followed by
 * waitFor, so its effect can then be asserted on FarParty, the PBX commands, the media state or
 * the screen. FarParty's silent flag is static and is reset after every test.
 */
package com.zenvavan.glocomgo.ui.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zenvavan.glocomgo.PbxTestCase;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.pw.PwService;
import com.zenvavan.glocomgo.sip.service.MediaManager;
import com.zenvavan.glocomgo.ui.main.PickContactsActivity;
import com.zenvavan.glocomgo.ui.phone.call.CallKeypadActivity;
import com.zenvavan.glocomgo.ui.phone.call.CallStatsActivity;
import com.zenvavan.glocomgo.ui.phone.call.CallVolumeControlFragment;
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity;
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallFragment;
import com.zenvavan.glocomgo.ui.phone.call.TransferActivity;

import org.junit.After;
import org.junit.Test;
import org.pjsip.FarParty;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.List;
import java.util.function.Predicate;

/** The in-call screen joined to PwService, the engine stand-in (FarParty) and the PBX stand-in. */
public class OngoingCallTest extends PbxTestCase {
    /**
     * Service returned by signIn; set by answerBob or by the tests that place an outgoing call
     * themselves.
     */
    private PwService s;
    /**
     * Engine call id, from FarParty.incomingCall or s.makeCall; the RECEIVED entries for this call
     * start with it.
     */
    private int callId;
    /**
     * The activity under test, replaced by each call to open.
     */
    private OngoingCallActivity screen;

    /**
     * FarParty.setSilent is static, so the silent mode turned on by
     * hangupOfUnansweredInviteTakesSecondPress would otherwise carry over into later tests.
     */
    @After
    public void answerInvites() {
        FarParty.setSilent(false);
    }

    /** Bob (102) calls alice through the PBX; the call screen opens and answers it. */
    private void answerBob() {
        s = signIn(EMAIL, PASSWORD);
        String uid = pbx.startCall("101", "102", "sip-1");
        // The INVITE is delivered only after app.callsManager lists the PBX call; it carries the
        // same Call-ID (sip-1) and, in x-glocom-id, the uid the PBX gave that call.
        waitFor(() -> !app.callsManager.getCalls().isEmpty());
        callId = FarParty.incomingCall("\"Bob\" <sip:102@pbx.test>", "Call-ID: sip-1\nx-glocom-id: " + uid);
        // The intent from showAndAnswerOngoingCall shows the screen and also answers, so the 200
        // checked in the first test goes out without a button press.
        open(OngoingCallActivity.showAndAnswerOngoingCall(app, callId));
    }

    private void open(Intent intent) {
        screen = build(OngoingCallActivity.class, intent);
        // The condition holds at once, so waitFor ends at its first check; the tests rely on this
        // call before they assert on the new screen.
        waitFor(() -> true);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // Every click is followed by this wait, so the engine messages and view states it causes
        // can be asserted right after.
        waitFor(() -> true);
    }

    private String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Takes the next started activity from the shadow's queue, so each started intent is returned
     * once; fails with a NullPointerException if screen started nothing, and with an assertion if
     * it started another class.
     */
    private <T extends Activity> T next(Class<T> type) {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return build(type, intent);
    }

    /**
     * Opens the overflow item and clicks the row at index which in the latest dialog; the audio
     * test uses 0 for the Bluetooth route, 1 for the volume dialog and 2 for call stats.
     */
    private void moreOption(int which) {
        shadowOf(screen).clickMenuItem(R.id.in_call_more_options);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(null, which, which);
        waitFor(() -> true);
    }

    /**
     * Depth-first search that returns the first view, in child order, that p accepts, or null. The
     * loop stops as soon as v itself matches and v is returned; a leaf that fails p gives null. A
     * Button labelled "1" inside the dialpad grid is thus reached through parents that each fail
     * p.
     */
    private static View find(View v, Predicate<View> p) {
        for (int i = 0; !p.test(v) && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), p);
            if (found != null) return found;
        }
        return p.test(v) ? v : null;
    }

    /**
     * find gives null when no Button has exactly this label, so a wrong label fails here with a
     * NullPointerException.
     */
    private static void press(View keys, String label) {
        find(keys, v -> v instanceof Button && label.equals(((Button) v).getText().toString())).performClick();
    }

    @Test
    public void screenShowsCallerAndControlsReachEngine() {
        answerBob();
        // The answer sent on the screen's intent shows up as a 200 for this call.
        assertTrue(FarParty.RECEIVED.contains(callId + " 200"));
        assertEquals("Bob Jones", text(screen, R.id.fragment_ongoing_call_name));
        assertEquals("102", text(screen, R.id.fragment_ongoing_call_ext));
        assertTrue(screen.findViewById(R.id.fragment_ongoing_call_hold).isEnabled());
        View hangup = screen.findViewById(R.id.fragment_ongoing_call_hangup); // on screen at the default size
        int[] at = new int[2];
        hangup.getLocationInWindow(at);
        assertTrue(at[1] + hangup.getHeight() <= screen.getWindow().getDecorView().getHeight());

        click(R.id.fragment_ongoing_call_mute);
        assertTrue(MediaManager.getInstance(app).isMicrophoneMuted());
        assertTrue(screen.findViewById(R.id.fragment_ongoing_call_mute).isSelected());

        // Two presses: the first holds (re-INVITE with sendonly), the second resumes (sendrecv);
        // both must be in RECEIVED.
        click(R.id.fragment_ongoing_call_hold);
        click(R.id.fragment_ongoing_call_hold);
        assertTrue(FarParty.RECEIVED.contains(callId + " re-INVITE sendonly"));
        assertTrue(FarParty.RECEIVED.contains(callId + " re-INVITE sendrecv"));

        click(R.id.fragment_ongoing_call_speaker);
        assertTrue(MediaManager.getInstance(app).isSpeakerphoneOn());

        // The keypad is a separate activity whose key presses reach the same call as DTMF in
        // order, so "1" then "#" gives "1#".
        click(R.id.fragment_ongoing_call_keypad);
        CallKeypadActivity keypad = next(CallKeypadActivity.class);
        press(keypad.findViewById(R.id.dialpad_keys), "1");
        press(keypad.findViewById(R.id.dialpad_keys), "#");
        assertEquals("1#", FarParty.dtmfDigits(callId));

        // Hanging up must send BYE and close the screen.
        click(R.id.fragment_ongoing_call_hangup);
        assertTrue(FarParty.RECEIVED.contains(callId + " BYE"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void transferSendsReferAndEndsTheLeg() {
        answerBob();
        click(R.id.fragment_ongoing_call_transfer);
        // Typing 103 on the transfer screen and pressing its button must send REFER to
        // sip:103@localhost and then BYE, finishing both activities.
        TransferActivity transfer = next(TransferActivity.class);
        ((TextView) transfer.findViewById(R.id.activity_transfer_number)).setText("103");
        transfer.findViewById(R.id.activity_transfer_button).performClick();
        waitFor(() -> true);
        assertTrue(FarParty.RECEIVED.contains(callId + " REFER sip:103@localhost"));
        assertTrue(FarParty.RECEIVED.contains(callId + " BYE"));
        assertTrue(transfer.isFinishing() && screen.isFinishing());
    }

    @Test
    public void addToCallAsksPbxAndShowsConference() {
        answerBob();
        click(R.id.fragment_ongoing_call_invite);
        Intent pickIntent = shadowOf(screen).getNextStartedActivity();
        PickContactsActivity pick = build(PickContactsActivity.class, pickIntent);
        ((ListView) pick.findViewById(R.id.pick_contacts_list)).setItemChecked(1, true); // 103, after 102
        ((TextView) pick.findViewById(R.id.pick_contacts_number)).setText("999"); // the PBX can't reach it
        pick.findViewById(R.id.pick_contacts_done).performClick();
        // Robolectric does not hand the picker's result back by itself, so it is delivered to
        // screen together with the original request intent.
        shadowOf(screen).receiveResult(pickIntent, Activity.RESULT_OK, shadowOf(pick).getResultIntent());
        waitFor(() -> !pbx.commands("add_into_call").isEmpty());
        String request = pbx.commands("add_into_call").get(0).toString();
        // The request must name the PBX's uid for the call and list both picked numbers in the
        // order 103, 999.
        assertTrue(request, request.contains("\"call_id\":\"" + pbx.calls().get(0).uid + "\"") && request.contains("[\"103\",\"999\"]"));
        String conf = pbx.conferences().get(pbx.conferences().size() - 1).number; // the new dynamic one
        // Once the PBX has made the call a conference, the extension line shows its number, the
        // name reads "Conference <number>" and the title becomes that number.
        waitFor(() -> text(screen, R.id.fragment_ongoing_call_ext).equals(conf));
        assertEquals("Conference " + conf, text(screen, R.id.fragment_ongoing_call_name));
        String three = app.getString(R.string.conference_participants, 3); // 999 is taken out again
        waitFor(() -> three.equals(String.valueOf(screen.getSupportActionBar().getSubtitle())));
        assertEquals(conf, screen.getTitle().toString());
        // The failure for 999 arrives as a toast naming the number and the PBX's reason.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.could_not_add_into_call, "999", "Number unreachable"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void audioRouteVolumeAndStatsWithRecording() throws Exception {
        // Recording is switched on before the call, so hangup leaves the WAV file checked at the
        // end.
        app.prefs.edit().putBoolean("RECORD_CALLS", true).apply();
        // With this permission and a Bluetooth SCO output registered, the screen offers a
        // Bluetooth route and the speaker button opens a route popup instead of toggling.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build(), false);
        answerBob();

        // Option 0 switches audio to the headset, turning SCO on.
        moreOption(0);
        assertTrue(audio.isBluetoothScoOn());
        click(R.id.fragment_ongoing_call_speaker); // with a headset: the route popup
        // The route popup is a window, not a dialog, so it is taken as the last view in
        // WindowManagerGlobal's private mViews list; row 1 picks the speaker, which must turn SCO
        // off.
        List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        ((ListView) find(windows.get(windows.size() - 1), v -> v instanceof ListView)).performItemClick(null, 1, 1);
        assertTrue(audio.isSpeakerphoneOn() && !audio.isBluetoothScoOn());

        moreOption(1);
        CallVolumeControlFragment volume = (CallVolumeControlFragment) screen.getSupportFragmentManager()
                .findFragmentByTag(OngoingCallFragment.TAG).getChildFragmentManager().findFragmentByTag(CallVolumeControlFragment.TAG);
        SeekBar mic = volume.getDialog().findViewById(R.id.fragment_call_volume_control_mic);
        // The listener is called directly as if the user moved the bar; progress 15 must be stored
        // as MIC_LEVEL 1.5.
        shadowOf(mic).getOnSeekBarChangeListener().onProgressChanged(mic, 15, true);
        assertEquals(1.5f, app.prefs.getFloat("MIC_LEVEL", 0), 0.01);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the call runs 3 s
        moreOption(2);
        CallStatsActivity stats = next(CallStatsActivity.class);
        // The stats text is awaited rather than read at once; the codec line must be there before
        // the bitrate line is checked.
        waitFor(() -> text(stats, R.id.activity_call_stats_text).contains("Codec: opus"));
        assertTrue(text(stats, R.id.activity_call_stats_text).contains("Bitrate (TX / RX): 24.0 / 24.0 kbps"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // recorded for 1 s
        click(R.id.fragment_ongoing_call_hangup);
        // Exactly one file must match; the pattern pins the caller's number 102, WiFi and opus,
        // and leaves the middle of the name open.
        File[] wav = Environment.getExternalStorageDirectory().listFiles((d, n) -> n.startsWith("102_") && n.endsWith("_WiFi_opus_16.wav"));
        assertEquals(1, wav.length);
        try (RandomAccessFile f = new RandomAccessFile(wav[0], "r")) {
            // At least a 44-byte WAV header plus 16000 bytes after the recorded second.
            assertTrue(f.length() >= 44 + 16000);
        }
    }

    @Test
    public void failedCallShowsErrorDialogCancelledCallJustCloses() throws Exception {
        s = signIn(EMAIL, PASSWORD);
        callId = s.makeCall("102");
        // showOngoingCall opens the screen for an outgoing call without answering, so it shows the
        // calling text and hold is disabled while the call rings.
        open(OngoingCallActivity.showOngoingCall(app, callId));
        assertEquals(app.getString(R.string.calling), text(screen, R.id.fragment_ongoing_call_chronometer));
        assertFalse(screen.findViewById(R.id.fragment_ongoing_call_hold).isEnabled());
        // A 486 from the far end must raise an error dialog with reason and code, and the screen
        // stays open until the dialog's neutral button is pressed.
        FarParty.remoteHangup(callId, 486);
        waitFor(() -> true);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.call_error_, "Busy Here", 486), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(screen.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor(() -> true);
        assertTrue(screen.isFinishing());

        callId = s.makeCall("103");
        open(OngoingCallActivity.showOngoingCall(app, callId));
        // A 487 closes the screen at once; the latest dialog is still the one from the 486, so no
        // new dialog was shown.
        FarParty.remoteHangup(callId, 487);
        waitFor(() -> true);
        assertTrue(screen.isFinishing());
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void networkLossShowsBannerAndBlocksControls() {
        answerBob();
        TextView banner = screen.findViewById(R.id.view_in_call_network_change_info);
        // While the banner shows the waiting text, mute must not reach MediaManager; going back to
        // Wi-Fi hides the banner.
        changeNetwork(-1);
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.waiting_for_network), banner.getText().toString());
        click(R.id.fragment_ongoing_call_mute);
        assertFalse(MediaManager.getInstance(app).isMicrophoneMuted());

        changeNetwork(ConnectivityManager.TYPE_WIFI);
        waitFor(() -> banner.getVisibility() == View.GONE);
    }

    @Test
    public void hangupOfUnansweredInviteTakesSecondPress() throws Exception {
        s = signIn(EMAIL, PASSWORD);
        // Silent makes FarParty leave the INVITE unanswered; the @After method turns it off again.
        FarParty.setSilent(true);
        callId = s.makeCall("102");
        open(OngoingCallActivity.showOngoingCall(app, callId));
        // Cleared so that the first press can be checked against the whole list.
        FarParty.RECEIVED.clear();
        click(R.id.fragment_ongoing_call_hangup);
        // The first press on an unanswered INVITE yields only a pending CANCEL and keeps the
        // screen; the second sends CANCEL and a REGISTER with expires=0 and then closes the
        // screen.
        assertEquals("[" + callId + " CANCEL pending]", FarParty.RECEIVED.toString());
        assertFalse(screen.isFinishing());
        click(R.id.fragment_ongoing_call_hangup);
        assertTrue(FarParty.RECEIVED.contains(callId + " CANCEL"));
        assertTrue(FarParty.RECEIVED.contains("0 REGISTER expires=0")); // the engine restarted
        assertTrue(screen.isFinishing());
    }


    @Test
    public void phoneCallHoldsSipCallAndScreenFollows() {
        // With this permission the app can follow TelephonyManager's call state.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        answerBob();
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        View hold = screen.findViewById(R.id.fragment_ongoing_call_hold);
        // Notification policy access is granted so that the app may change the ringer mode, which
        // the ringing step checks.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Each state change gets a second of main-looper time; ringing silences the ringer, and
        // off-hook holds the SIP call with sendonly and selects the hold button.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(FarParty.RECEIVED.contains(callId + " re-INVITE sendonly"));
        assertTrue(hold.isSelected());
        click(R.id.fragment_ongoing_call_hold); // no resume during the phone call
        assertEquals(app.getString(R.string.action_unavailable_while_phone_call), ShadowToast.getTextOfLatestToast());
        assertFalse(FarParty.RECEIVED.contains(callId + " re-INVITE sendrecv"));

        // Back to idle, the call is resumed with sendrecv, hold is cleared and the normal ringer
        // comes back.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(FarParty.RECEIVED.contains(callId + " re-INVITE sendrecv"));
        assertFalse(hold.isSelected());
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        // the ringer the user picks later outlasts the next phone call
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // Off-hook and idle are set with no looper time in between, and only then is the looper
        // run.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
    }
}
