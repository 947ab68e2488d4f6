/*
 * Checks request and response round trips over the PBX session for conferences, adding to calls,
 * call control, event start and stop, enhanced services, caller-ID numbers and callback phones. It
 * also checks PwCommand's reply matching on its own. Most tests post a PwEvents request and wait
 * for its typed result through request or after. The last test builds PwCommand directly on a
 * PwRequestPipe and PwResponsePipe to show how a reply finds its command and when nothing is
 * reported.
 */
package com.zenvavan.glocomgo.pw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.db.ExtensionsDao;
import com.zenvavan.glocomgo.pw.events.CallStateEvent;
import com.zenvavan.glocomgo.pw.events.CallUpdatedEvent;
import com.zenvavan.glocomgo.pw.events.ConferenceFinishedEvent;
import com.zenvavan.glocomgo.pw.events.ConferenceParticipantEvent;
import com.zenvavan.glocomgo.pw.model.CallerIdNumbersResponse;
import com.zenvavan.glocomgo.pw.model.Conference;
import com.zenvavan.glocomgo.pw.model.PbxwareConfig;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.pw.model.PwResponse;
import com.zenvavan.glocomgo.pw.model.StartConferenceResponse;
import com.zenvavan.glocomgo.ui.settings.countryphonecallback.CallbackPhoneNumber;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import pbx.PbxServer;

public class PwRequestsTest extends PwBusCase {

    private ConfManager confs() {
        return app.confManager;
    }

    @Test
    public void conferenceStartedMutedKickedAndFinished() {
        // The conference is started with 102 and 999, and 999 ends up in the failed status.
        StartConferenceResponse r = request(new PwEvents.StartConference(null, true, Arrays.asList("102", "999")),
                StartConferenceResponse.class);
        assertEquals(1, r.success);
        PbxServer.Conf sc = pbx.conferences().get(pbx.conferences().size() - 1);
        // Waits until 999 shows as failed, giving three participants in all, with no
        // ErrorAddingIntoCall posted.
        waitFor(() -> confs().getConference(sc.uid) != null && confs().getConference(sc.uid).getParticipantByNumber("999") != null
                && confs().getConference(sc.uid).getParticipantByNumber("999").getStatus() == PbxServer.ST_FAILED);
        Conference c = confs().getConference(sc.uid);
        assertTrue(confs().startedByMe(sc.number));
        assertEquals(3, c.getParticipants().size());
        assertTrue(all(PwEvents.ErrorAddingIntoCall.class).isEmpty());

        // A mute request comes back as a participant event and sets the muted flag.
        request(new PwEvents.MuteParticipant(sc.uid, "102", true), ConferenceParticipantEvent.class);
        assertTrue(c.getParticipantByNumber("102").isMuted());
        // A talking event from the PBX sets the participant's talking flag.
        after(() -> pbx.pushEvent(null, PbxServer.json("event", "event_conf_talking", "uid", sc.uid,
                "participant_uid", "102", "talking", true)), ConferenceParticipantEvent.class);
        assertTrue(c.getParticipantByNumber("102").isTalking());
        // Kicking 102 removes that participant; kicking our own 101 ends the conference and
        // removes it.
        request(new PwEvents.KickParticipant(sc.uid, "102"), ConferenceParticipantEvent.class);
        assertNull(c.getParticipantByNumber("102"));
        request(new PwEvents.KickParticipant(sc.uid, "101"), ConferenceFinishedEvent.class);
        assertNull(confs().getConference(sc.uid));

        // Joining a meet-me room: the static conference takes the bridge and its participants.
        request(new PwEvents.JoinConference("8000", null, Collections.singletonList("103")), PwEvents.ConferenceUpdatedByNumber.class);
        // The joined room ends with two participants, one of them 103.
        Conference room = confs().getConferenceByNumber("8000");
        waitFor(() -> all(ConferenceParticipantEvent.class).stream().anyMatch(e -> "103".equals(e.getCid())));
        // The conference found by number is the same object as the static conference keyed
        // "meetme-8000".
        assertEquals(room, confs().getStaticConference("meetme-8000"));
        assertEquals(2, room.getParticipants().size());
        assertNotNull(room.getParticipantByNumber("103"));
    }

    @Test
    public void addToCallReportsUnreachableNumbers() {
        String uid = pbx.startCall("101", "102", "sip-7");
        waitFor(() -> app.callsManager.getCallByUid(uid) != null);
        // 103 and 999 are unreachable, and 104 is reachable.
        pbx.setUnreachable("103", "999");
        PwEvents.AddToCall add = new PwEvents.AddToCall(uid);
        add.setParticipantNumbers(Arrays.asList("103", "999", "104"));
        PwEvents.AddToCallResponse r = request(add, PwEvents.AddToCallResponse.class);
        // The request succeeds as a whole, while each unreachable number gets its own error.
        assertTrue(r.isSuccessful());
        waitFor(() -> all(PwEvents.ErrorAddingIntoCall.class).size() == 2);
        // Errors follow request order: a known extension is shown as "name (number)", and an
        // unknown one as the bare number.
        assertEquals(app.getString(R.string.could_not_add_into_call, "Carol White (103)", "Number unreachable"),
                all(PwEvents.ErrorAddingIntoCall.class).get(0).getMessage());
        assertEquals(app.getString(R.string.could_not_add_into_call, "999", "Number unreachable"),
                all(PwEvents.ErrorAddingIntoCall.class).get(1).getMessage());
        Conference c = confs().getConferenceByNumber(r.getConferenceNumber());
        waitFor(() -> c.getParticipantByNumber("104") != null);
        assertNull(c.getParticipantByNumber("103"));
        assertNull(c.getParticipantByNumber("999"));
        assertTrue(confs().startedByMe(r.getConferenceNumber()));
        // Adding to the call creates a conference that we started, and its uid is stored on the
        // call.
        assertEquals(c.getUid(), app.callsManager.getCallByUid(uid).getConferenceId());

        PwEvents.AddToCall lost = new PwEvents.AddToCall("call-0");
        lost.setParticipantNumbers(Collections.singletonList("104"));
        // A call uid the PBX does not know gives error code 404.
        assertEquals(404, request(lost, PwEvents.AddToCallResponse.class).getErrorCode());
    }

    @Test
    public void callRequests() {
        String uid = pbx.startCall("101", "102", "sip-3");
        waitFor(() -> app.callsManager.getCallByUid(uid) != null);
        // SwitchDevice comes back as a call update, and the PBX call stays connected.
        request(new PwEvents.SwitchDevice(uid), CallUpdatedEvent.class);
        assertEquals(PbxServer.ST_CONNECTED, pbx.calls().get(0).state);
        assertEquals(uid, request(new PwEvents.FetchCalls(), PwEvents.ActiveCallsFetched.class)
                .getCallsResponse().getCalls().get(0).getUid());
        // Hanging up empties both the PBX's calls and CallsManager.
        request(new PwEvents.HangupCall(uid), CallStateEvent.class);
        assertTrue(pbx.calls().isEmpty());
        assertTrue(app.callsManager.getCalls().isEmpty());
    }

    @Test
    public void eventsStartAndStopOnlyOnChange() {
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        // Pausing the only activity, then one second later sendStartStopEvent, sends start=0 once;
        // the RefreshHints round trip comes after it before the commands are counted.
        screen.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        app.sendStartStopEvent();
        request(new PwEvents.RefreshHints(), PwEvents.ExtensionsLoaded.class);
        assertEquals(1, pbx.commands("cmd_start_stop_events").size());
        assertEquals(0, pbx.commands("cmd_start_stop_events").get(0).get("start").getAsInt());

        // While stopped, changes reach the app only through the refresh when events start again.
        pbx.setHint("102", 3);
        pbx.getUser("101").cidBlocked = true;
        // Resuming sends start=1 and a refresh, which ends with CallerIdSettingsUpdated.
        after(screen::resume, PwEvents.CallerIdSettingsUpdated.class);
        assertEquals(1, pbx.commands("cmd_start_stop_events").get(1).get("start").getAsInt());
        // The refresh writes hint 3 to the table, while the in-memory extension still holds 0.
        assertEquals(3, ExtensionsDao.getByExtension(App.db.getReadableDatabase(), "102").getHint());
        assertEquals(0, app.getExtension("102").getHint());
        assertTrue(field(app.dashboardResponse, "caller_id_blocked").getAsBoolean());
    }

    @Test
    public void servicesCallerIdNumbersAndPhones() {
        // The enhanced-services check enables caller-ID blocking in PbxwareConfig.
        request(new PwEvents.CheckEnhancedServices(), PwEvents.EnhancedServicesUpdated.class);
        assertTrue(PbxwareConfig.getInstance(app).canBlockCallerId());
        assertTrue(after(s::fetchCallerIdNumbers, CallerIdNumbersResponse.class).isSuccessful());

        // A single callback phone is stored on the server and read back with its label.
        PwEvents.SetPhoneNumbers set = new PwEvents.SetPhoneNumbers(Collections.singletonList(
                new CallbackPhoneNumber("+15550199", "Home", 0)));
        assertTrue(request(set, PwEvents.SetPhoneNumbersResponse.class).success);
        assertEquals(1, pbx.getUser("101").phones.size());
        assertEquals("Home", request(new PwEvents.GetMobilePhones(), PwEvents.GotMobilePhones.class).phoneNumbers.get(0).label);
    }

    @Test
    public void participantOfUnknownConferenceRefetchesCalls() {
        // A join event for a dynamic conference the app does not know makes it fetch active calls,
        // after which the conference is known by its number.
        PbxServer.Conf c = pbx.addRoom("9100", "Ad hoc");
        c.dynamic = 1;
        after(() -> pbx.pushEvent(null, PbxServer.json("event", "event_conf_join", "uid", c.uid,
                "participant_uid", "102", "cid", "102")), PwEvents.ActiveCallsFetched.class);
        assertEquals(c.number, confs().getConference(c.uid).getNumber());
    }

    @Test
    public void commandMatchesItsOwnReplyAndReportsNothingOnceCancelled() {
        // Callbacks run on the main looper; this pipe's executor drops every write, so replies are
        // fed in by hand.
        Handler main = new Handler(Looper.getMainLooper());
        PwResponsePipe responses = new PwResponsePipe();
        PwRequestPipe unsent = new PwRequestPipe(null);
        unsent.setExecutor(r -> { });
        List<Object> got = new ArrayList<>();
        PwCommand.Callback<PwResponse> callback = new PwCommand.Callback<PwResponse>() {
            @Override
            public void onCompleted(PwResponse response) {
                got.add(response);
            }

            @Override
            public void onError(Throwable t) {
                got.add(t);
            }
        };
        // another request's reply without an actionid comes first
        PwCommandBody body = new PwCommandBody("cmd_a");
        body.setActionId("ACTION_A");
        new PwCommand<PwResponse>(unsent, responses, body, PwResponse.class, main).enqueue(callback);
        // A cmd_b reply with no actionid does not match; the cmd_a reply with ACTION_A does, so
        // exactly one callback runs.
        responses.notifyListeners(PbxServer.json("type", "response", "action", "cmd_b"));
        responses.notifyListeners(PbxServer.json("type", "response", "action", "cmd_a", "actionid", "ACTION_A"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, got.size());

        // cancelled after its reply was handed to the main thread
        PwCommand<PwResponse> cancelled = new PwCommand<>(unsent, responses, new PwCommandBody("cmd_c"), PwResponse.class, main);
        cancelled.enqueue(callback);
        responses.notifyListeners(PbxServer.json("type", "response", "action", "cmd_c"));
        // Cancelling before the looper runs means the queued reply is never delivered.
        cancelled.cancel();
        // a failed write with no callback
        PwRequestPipe broken = new PwRequestPipe(null);
        broken.setExecutor(Runnable::run);
        new PwCommand<PwResponse>(broken, responses, new PwCommandBody("cmd_d"), PwResponse.class, main).enqueue(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, got.size());
    }
}
