// Stand-in for the native pjsua engine: the other end of the wire (the PBX registrar and the remote party
// of each call), played by tests and runs instead of a network. It acts on the engine created last
// (Pjsua.current); every PjsuaListener callback it causes has run, on the caller's thread, when it returns.
//   setRegistrationStatus(code)   the registrar's answer to every REGISTER (default 200); live accounts
//                                 re-register at once (a refresh/retry) and onRegState reports the code.
//   incomingCall(remoteUri, headers) -> call id; an INVITE from e.g. "\"Bob\" <sip:101@pbx>" with extra
//                                 header lines ("x-some-id: 42\nCall-Info: answer-after=0"; a "Call-ID:"
//                                 line sets the SIP Call-ID). -1 if no engine is started, the default
//                                 account is not registered, or all 4 call slots are busy (486).
//   remoteRinging(id) / remoteAnswer(id)   180 / 200 to an outgoing INVITE (states 3, then 4 and 5).
//   remoteHold(id, hold)          re-INVITE sendonly / sendrecv from the far party (confirmed calls).
//   remoteHangup(id, code)        unanswered outgoing call: final response (486, 603, 404, ...);
//                                 unanswered incoming call: CANCEL (487; 200 = "Call completed elsewhere");
//                                 answered call: BYE (200 = "Normal call clearing").
//   setSilent(true)               INVITEs get no response at all (an unreachable proxy): as pjsip, a hang-up
//                                 before any response only marks the CANCEL pending, so the call stays calling.
//   RECEIVED, dtmfDigits(id)      what the far side got: "<acc> REGISTER ...", "<call> INVITE uri", "<call> 200",
//                                 "<call> BYE", "<call> CANCEL", "<call> re-INVITE sendonly", "<call> DTMF 12",
//                                 "<call> REFER uri"; digits per call id (kept until the id is reused).
// Misuse (no engine, unknown call, wrong state) throws IllegalStateException.
package org.pjsip;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FarParty {
    static volatile int registrationStatus = 200;
    static volatile boolean silent;
    public static final List<String> RECEIVED = Collections.synchronizedList(new ArrayList<>());
    static final Map<Integer, StringBuilder> DTMF = new ConcurrentHashMap<>();

    private FarParty() {
    }

    public static void setRegistrationStatus(int code) {
        registrationStatus = code;
        Pjsua p = Pjsua.current;
        if (p != null) p.reregister();
    }

    public static void setSilent(boolean on) {
        silent = on;
    }

    public static int incomingCall(String remoteUri, String headers) {
        Pjsua p = Pjsua.current;
        return p == null ? -1 : p.incoming(remoteUri, headers);
    }

    public static void remoteRinging(int callId) {
        engine().farResponse(callId, 180);
    }

    public static void remoteAnswer(int callId) {
        engine().farResponse(callId, 200);
    }

    public static void remoteHold(int callId, boolean hold) {
        engine().farHold(callId, hold);
    }

    public static void remoteHangup(int callId, int statusCode) {
        engine().farHangup(callId, statusCode);
    }

    public static String dtmfDigits(int callId) {
        StringBuilder b = DTMF.get(callId);
        return b == null ? "" : b.toString();
    }

    static void log(String line) {
        RECEIVED.add(line);
    }

    private static Pjsua engine() {
        Pjsua p = Pjsua.current;
        if (p == null) throw new IllegalStateException("no pjsua engine");
        return p;
    }
}
