// Stand-in for the native pjsua engine (the app's custom JNI wrapper around pjsua; no registry serves it).
// Plain Java, nothing on the wire: keeps accounts, calls, codecs, conference slots and WAV recorders in
// memory, answers REGISTER and plays the far party through FarParty, and calls PjsuaListener back as
// pjsua would. There is no pjsua worker thread: each callback runs, inside the engine lock, on the
// thread whose call caused it (an app call into this class, or a caller of FarParty).
// Failures throw PjSipException with pjlib/pjsip status codes (see ERRORS).
package org.pjsip;

import android.os.SystemClock;

import org.pjsip.call.CallInfo;
import org.pjsip.call.CallStats;
import org.pjsip.media.MediaConfig;
import org.pjsip.media.OpusCodecConfig;
import org.pjsip.media.SrtpInfo;
import org.pjsip.transport.IpChangeOpInfo;
import org.pjsip.transport.IpChangeParam;
import org.pjsip.transport.TransportConfig;
import org.pjsip.utils.PjSipException;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.IntStream;

/**
 * Unlike pjsua, this stub sends and receives nothing: every SIP answer comes from FarParty, and
 * call media, statistics and recordings are computed from elapsed time instead of audio.
 */
public class Pjsua {
    static final int MAX_CALLS = 4, MAX_ACC = 8; // pjsua_config.max_calls default, PJSUA_MAX_ACC
    private static final String SIP_TEXT = "100 Trying,180 Ringing,181 Call Is Being Forwarded,183 Session Progress,"
            + "200 OK,202 Accepted,401 Unauthorized,403 Forbidden,404 Not Found,407 Proxy Authentication Required,"
            + "408 Request Timeout,480 Temporarily Unavailable,486 Busy Here,487 Request Terminated,"
            + "488 Not Acceptable Here,500 Server Internal Error,502 Bad Gateway,503 Service Unavailable,"
            + "504 Server Time-out,600 Busy Everywhere,603 Decline";
    private static final String ERRORS = "70004 Invalid argument (PJ_EINVAL),70006 Not found (PJ_ENOTFOUND),"
            + "70010 Too many objects of the specified type (PJ_ETOOMANY),70013 Invalid operation (PJ_EINVALIDOP),"
            + "120002 No such file or directory,171039 Invalid URI (PJSIP_EINVALIDURI),"
            + "171140 INVITE session already terminated (PJSIP_ESESSIONTERMINATED),"
            + "171141 Invalid INVITE session state (PJSIP_ESESSIONSTATE)";
    private static final String[] TRANSPORTS = {"", "UDP", "TCP", "TLS"};

    /** The engine FarParty talks to: the one created last and not yet destroyed. */
    static volatile Pjsua current;

    private int state; // 0 new, 1 created, 2 initialised, 3 started, 4 destroyed
    private PjsuaListener listener;
    private int clockRate = 16000, ptime = 20;
    private OpusCodecConfig opus = new OpusCodecConfig();
    private final List<Integer> transports = new ArrayList<>();
    private final Account[] accounts = new Account[MAX_ACC];
    private int defaultAcc = -1;
    private final Call[] calls = new Call[MAX_CALLS];
    private int nextCallId;
    private final Map<String, Integer> codecs = new LinkedHashMap<>();
    private final Set<Integer> ports = new HashSet<>(); // conference bridge slots; 0 is the sound device
    private final Map<Integer, Recorder> recorders = new HashMap<>();
    private int nextRecId;

    private static final class Call {
        int id, acc, state, lastStatus, mediaStatus, port = -1;
        boolean uas, srtp, localHold, remoteHold;
        String sipCallId = UUID.randomUUID().toString(), remote, contact, lastText = "", codec;
        long connectedAt = -1, endedAt = -1;
    }

    private static final class Recorder {
        String file;
        int port;
        long since = -1;
        boolean hearsCall;
    }


    public synchronized void createPjsua() throws PjSipException {
        if (state != 0) throw err(70013);
        state = 1;
        current = this;
    }

    public synchronized void initPjsua(PjsuaConfig cfg, LoggingConfig log, MediaConfig media) throws PjSipException {
        if (state != 1) throw err(70013);
        listener = cfg.listener;
        clockRate = media.clockRate;
        ptime = media.ptime;
        for (String c : "opus/48000/2 G722/16000/1 speex/16000/1 speex/8000/1 speex/32000/1 iLBC/8000/1 GSM/8000/1 PCMU/8000/1 PCMA/8000/1".split(" ")) {
            codecs.put(c, 128);
        }
        ports.add(0);
        state = 2;
    }

    /**
     * The TransportConfig is ignored and no socket is opened in this stub, whereas pjsua binds a
     * transport to the configured address and port.
     */
    public synchronized int transportCreate(int type, TransportConfig cfg) throws PjSipException {
        need(2);
        if (type < 1 || type > 3) throw err(70004);
        transports.add(type);
        return transports.size() - 1;
    }

    public synchronized int[] enumTransports() throws PjSipException {
        need(2);
        return IntStream.range(0, transports.size()).toArray();
    }

    public synchronized Object transportGetInfo(int id) throws PjSipException {
        need(2);
        if (id < 0 || id >= transports.size()) throw err(70004);
        return TRANSPORTS[transports.get(id)] + " transport " + id + " on 0.0.0.0";
    }

    public synchronized List<String> enumAudioDevices() throws PjSipException {
        need(2);
        // The list is fixed to one entry in this stub, unlike pjsua, which enumerates the audio
        // devices the platform reports.
        return Collections.singletonList("OpenSL ES Audio");
    }

    public synchronized void startPjsua() throws PjSipException {
        if (state != 2) throw err(70013);
        state = 3;
    }

    /** pjsua_destroy2: hangs up every call (callbacks still run), closes recorders, drops accounts. */
    public synchronized void destroy2(int flags) {
        // The flags are ignored here, whereas pjsua_destroy2 uses them to skip or shorten network
        // work such as the un-REGISTER.
        if (state == 0 || state == 4) return;
        for (Call c : calls) {
            if (c != null && c.state != 6) hangup(c, 0);
        }
        for (Recorder r : recorders.values()) finish(r);
        recorders.clear();
        for (int i = 0; i < MAX_ACC; i++) {
            if (accounts[i] != null) FarParty.log(i + " REGISTER expires=0");
            accounts[i] = null;
        }
        state = 4;
        if (current == this) current = null;
    }


    /** Codecs in priority order (stable for equal priorities). */
    public synchronized CodecInfo[] getCodecsInfo() throws PjSipException {
        need(2);
        List<Map.Entry<String, Integer>> list = new ArrayList<>(codecs.entrySet());
        list.sort((a, b) -> b.getValue() - a.getValue());
        CodecInfo[] out = new CodecInfo[list.size()];
        for (int i = 0; i < out.length; i++) out[i] = new CodecInfo(list.get(i).getKey(), list.get(i).getValue());
        return out;
    }

    /** As pjsua: the id may be a case-insensitive prefix ("opus" sets "opus/48000/2"); 0 disables. */
    public synchronized void setCodecPriority(String codecId, int priority) throws PjSipException {
        need(2);
        boolean found = false;
        for (Map.Entry<String, Integer> e : codecs.entrySet()) {
            if (e.getKey().regionMatches(true, 0, codecId, 0, codecId.length())) {
                e.setValue(Math.max(0, Math.min(255, priority)));
                found = true;
            }
        }
        if (!found) throw err(70006);
    }

    public synchronized void setOpusCodecConfig(OpusCodecConfig cfg) throws PjSipException {
        need(2);
        opus = cfg;
    }

    /**
     * The level is ignored in this stub and only the slot is checked, whereas pjsua scales that
     * slot's signal by it.
     */
    public synchronized void adjustMicLevel(int slot, float level) throws PjSipException {
        port(slot);
    }

    /**
     * As with the mic level, only the slot is checked here, and the level is not applied.
     */
    public synchronized void adjustSpeakerLevel(int slot, float level) throws PjSipException {
        port(slot);
    }


    /** Adds the account in the first free slot and registers it at once (answer: FarParty.registrationStatus). */
    public synchronized int addAccount(Account acc, boolean isDefault) throws PjSipException {
        need(2);
        if (acc.regUri == null || !acc.regUri.startsWith("sip")) throw err(171039);
        int id = 0;
        while (id < MAX_ACC && accounts[id] != null) id++;
        if (id == MAX_ACC) throw err(70010);
        accounts[id] = acc;
        if (isDefault || defaultAcc < 0) defaultAcc = id;
        register(id);
        return id;
    }

    /** Deletes the account; the un-REGISTER goes out but, as in pjsua, no onRegState follows. */
    public synchronized void accountDelete(int accId) throws PjSipException {
        acc(accId);
        FarParty.log(accId + " REGISTER expires=0");
        accounts[accId] = null;
        if (defaultAcc == accId) {
            defaultAcc = -1;
            for (int i = MAX_ACC - 1; i >= 0; i--) if (accounts[i] != null) defaultAcc = i;
        }
    }

    public synchronized int accountGetCount() {
        int n = 0;
        for (Account a : accounts) if (a != null) n++;
        return n;
    }

    public synchronized AccountInfo accountGetInfo(int accId) throws PjSipException {
        return new AccountInfo(acc(accId).regCode);
    }

    /** pjsua_handle_ip_change: restart listener (op 1), per account shut transport (2), re-register and
     *  update contact (3), re-INVITE its confirmed calls (5). */
    public synchronized void handleIpChange(IpChangeParam param) throws PjSipException {
        // The IpChangeParam is ignored in this stub, and every step reports success except the
        // contact update, which follows the registrar's answer.
        need(3);
        listener.onIpChangeProgress(1, true, new IpChangeOpInfo("restart listener"));
        for (int i = 0; i < MAX_ACC; i++) {
            Account a = accounts[i];
            if (a == null) continue;
            listener.onIpChangeProgress(2, true, new IpChangeOpInfo("acc " + i + " shutdown transport"));
            register(i);
            listener.onIpChangeProgress(3, a.regCode == 200, new IpChangeOpInfo("acc " + i + " update contact"));
            for (Call c : calls) {
                if (c == null || c.acc != i || c.state != 5) continue;
                reinvite(c, c.localHold ? "sendonly" : "sendrecv");
                listener.onIpChangeProgress(5, true, new IpChangeOpInfo("acc " + i + " reinvite call " + c.id));
            }
        }
    }


    public synchronized int makeCall(int accId, String uri) throws PjSipException {
        need(3);
        acc(accId);
        if (uri == null || !uri.startsWith("sip:")) throw err(171039);
        Call c = newCall(accId, false, "<" + uri + ">");
        if (c == null) throw err(70010);
        FarParty.log(c.id + " INVITE " + uri);
        setState(c, 1, 0, "");
        return c.id;
    }

    /** 1xx rings (state 3), 2xx answers (media, 4 connecting, then 5 confirmed on the ACK), >= 300 rejects. */
    public synchronized void answerCall(int callId, int code) throws PjSipException {
        Call c = live(callId);
        if (!c.uas || c.state > 3) throw err(171141);
        FarParty.log(callId + " " + code);
        // In this stub a 2xx reaches confirmed within this same call because the ACK is assumed at
        // once, whereas pjsua waits for the caller's ACK to arrive.
        respond(c, code);
    }

    /** Code 0 as pjsua: BYE once answered (200), 603 Decline for an unanswered incoming call, CANCEL (487) otherwise. */
    public synchronized void hangupCall(int callId, int code, String msgData) throws PjSipException {
        Call c = live(callId);
        if (FarParty.silent && !c.uas && c.state == 1) {
            FarParty.log(callId + " CANCEL pending");
            return;
        }
        hangup(c, code);
    }

    public synchronized void callSetHold(int callId, String options) throws PjSipException {
        Call c = confirmed(callId);
        c.localHold = true;
        reinvite(c, "sendonly");
    }

    /** Re-INVITE that also releases a local hold. */
    public synchronized void callReinvite(int callId) throws PjSipException {
        Call c = confirmed(callId);
        c.localHold = false;
        reinvite(c, "sendrecv");
    }

    /** RFC 2833 digits; what was sent is kept in FarParty.dtmfDigits(callId). */
    public synchronized void callDialDtmf(int callId, String digits) throws PjSipException {
        Call c = live(callId);
        if (c.port < 0) throw err(70013);
        if (digits == null || !digits.matches("[0-9*#A-Da-d]+")) throw err(70004);
        // The digits are only recorded and logged here; no RTP event packets go out as they do in
        // pjsua.
        FarParty.DTMF.get(callId).append(digits);
        FarParty.log(callId + " DTMF " + digits);
    }

    /** Blind transfer: REFER only; the app hangs its leg up itself. */
    public synchronized void transferCall(int callId, String dest) throws PjSipException {
        confirmed(callId);
        FarParty.log(callId + " REFER " + dest);
    }

    /** Attended transfer: REFER with Replaces; the far parties then end both legs with BYE. */
    public synchronized void transferReplaceCall(int callId, int destCallId) throws PjSipException {
        Call c = confirmed(callId), d = confirmed(destCallId);
        if (c == d) throw err(70004);
        FarParty.log(callId + " REFER Replaces=" + d.sipCallId);
        setState(c, 6, 200, "Normal call clearing");
        if (d.state != 6) setState(d, 6, 200, "Normal call clearing");
    }

    public synchronized int callGetCount() {
        return enumCalls().length;
    }

    public synchronized int[] enumCalls() {
        return Arrays.stream(calls).filter(Objects::nonNull).mapToInt(c -> c.id).toArray();
    }

    /** Also answers for a call inside its own disconnect callback; afterwards 171140. */
    public synchronized CallInfo callGetInfo(int callId) throws PjSipException {
        return info(call(callId));
    }

    public synchronized SrtpInfo getCallSrtpInfo(int callId) throws PjSipException {
        Call c = call(callId);
        return new SrtpInfo(c.srtp && c.port >= 0);
    }

    public synchronized CallStats getCallStats(int callId) throws PjSipException {
        Call c = call(callId);
        if (c.port < 0) throw err(70006);
        return stats(c);
    }


    public synchronized void confConnect(int source, int sink) throws PjSipException {
        port(source);
        port(sink);
        // Connections are not kept in this stub: only a recorder sink notes when it first got a
        // source and whether a call port fed it, whereas pjsua routes audio between the slots
        // until they are disconnected.
        for (Recorder r : recorders.values()) {
            if (r.port != sink) continue;
            if (r.since < 0) r.since = SystemClock.elapsedRealtime();
            if (source != 0) r.hearsCall = true;
        }
    }

    /** Creates the WAV file (16-bit mono PCM at the bridge clock rate) with an empty data chunk. */
    public synchronized int recorderCreate(String file, int encType, String encParam, int maxSize, int options) throws PjSipException {
        // encType, encParam, maxSize and options are ignored in this stub, so the file is always
        // uncompressed WAV with no size limit.
        need(2);
        Recorder r = new Recorder();
        r.file = file;
        write(r, new byte[0]);
        r.port = freePort();
        ports.add(r.port);
        recorders.put(nextRecId, r);
        return nextRecId++;
    }

    public synchronized int recorderGetConfPort(int recId) throws PjSipException {
        return rec(recId).port;
    }

    /** Closes the WAV file: audio for the time it was connected (at most 30 s; a low tone if a call fed it). */
    public synchronized void recorderDestroy(int recId) throws PjSipException {
        Recorder r = rec(recId);
        recorders.remove(recId);
        ports.remove(r.port);
        finish(r);
    }


    public String getStatusText(int code) {
        return text(code);
    }

    public String getErrorDesc(int code) {
        if (code > 170099 && code < 170700) return text(code - 170000); // PJSIP_ERRNO_FROM_SIP_STATUS
        for (String s : ERRORS.split(",")) if (s.startsWith(code + " ")) return s.substring(s.indexOf(' ') + 1);
        return "Unknown error " + code;
    }

    static String text(int code) {
        for (String s : SIP_TEXT.split(",")) if (s.startsWith(code + " ")) return s.substring(4);
        return "Unknown Status";
    }


    /** An INVITE from the PBX to the default account; -1 when it can't arrive or is answered 486. */
    synchronized int incoming(String remote, String headers) {
        if (state != 3 || defaultAcc < 0 || accounts[defaultAcc].regCode != 200) return -1;
        Account a = accounts[defaultAcc];
        Call c = newCall(defaultAcc, true, remote);
        if (c == null) return -1;
        String h = headers == null ? "" : headers.trim();
        for (String line : h.split("\r?\n")) {
            if (line.regionMatches(true, 0, "Call-ID:", 0, 8)) c.sipCallId = line.substring(8).trim();
        }
        c.state = 2;
        String msg = "INVITE " + a.id + " SIP/2.0\nFrom: " + remote + "\nTo: " + a.id + "\nCall-ID: " + c.sipCallId
                + "\nCSeq: 1 INVITE\nContact: " + c.contact + (h.isEmpty() ? "" : "\n" + h) + "\n";
        listener.onIncomingCall(c.acc, c.id, info(c), msg);
        return c.id;
    }

    synchronized void farResponse(int callId, int code) {
        Call c = farCall(callId);
        if (c.uas || c.state > 3) throw new IllegalStateException("call " + callId + " is no outgoing INVITE in progress");
        respond(c, code);
    }

    synchronized void farHangup(int callId, int code) {
        Call c = farCall(callId);
        if (!c.uas && c.state < 4) {
            farResponse(callId, code);
            return;
        }
        String t = code != 200 ? text(code) : c.state >= 4 ? "Normal call clearing" : "Call completed elsewhere";
        if (c.state < 4 && code == 200) listener.onCallCompletedElsewhere(callId);
        setState(c, 6, code, t);
    }

    synchronized void farHold(int callId, boolean hold) {
        Call c = farCall(callId);
        if (c.state != 5) throw new IllegalStateException("call " + callId + " is not confirmed");
        c.remoteHold = hold;
        reinvite(c, null);
    }

    synchronized void reregister() {
        for (int i = 0; i < MAX_ACC; i++) if (accounts[i] != null && state < 4) register(i);
    }


    private void need(int min) throws PjSipException {
        if (state < min || state > 3) throw err(70013);
    }

    private PjSipException err(int code) {
        return new PjSipException(code, getErrorDesc(code));
    }

    /** Checks that a conference bridge slot is in use. */
    private void port(int slot) throws PjSipException {
        need(2);
        if (!ports.contains(slot)) throw err(70004);
    }

    private Account acc(int id) throws PjSipException {
        need(2);
        if (id < 0 || id >= MAX_ACC || accounts[id] == null) throw err(70004);
        return accounts[id];
    }

    private void register(int id) {
        Account a = accounts[id];
        int code = FarParty.registrationStatus;
        a.regCode = code;
        FarParty.log(id + " REGISTER " + a.regUri + " user=" + (a.credentials == null ? "" : a.credentials.username)
                + " -> " + code);
        listener.onRegState(id, new RegInfo(code, text(code), code == 200 ? a.regTimeout : -1));
    }

    private Call call(int id) throws PjSipException {
        if (id < 0 || id >= MAX_CALLS) throw err(70004);
        if (calls[id] == null) throw err(171140);
        return calls[id];
    }

    private Call live(int id) throws PjSipException {
        Call c = call(id);
        if (c.state == 6) throw err(171140);
        return c;
    }

    private Call confirmed(int id) throws PjSipException {
        Call c = live(id);
        if (c.state != 5) throw err(171141);
        return c;
    }

    private Call farCall(int id) {
        Call c = id >= 0 && id < MAX_CALLS ? calls[id] : null;
        if (c == null || c.state == 6) throw new IllegalStateException("no call " + id);
        return c;
    }

    /** Round-robin slot, as pjsua's alloc_call_id. */
    private Call newCall(int acc, boolean uas, String remote) {
        for (int i = 0; i < MAX_CALLS; i++) {
            int id = (nextCallId + i) % MAX_CALLS;
            if (calls[id] != null) continue;
            nextCallId = id + 1;
            Call c = new Call();
            c.id = id;
            c.acc = acc;
            c.uas = uas;
            c.srtp = accounts[acc].srtpUse != 0;
            c.remote = remote;
            c.contact = remote.contains("<") ? remote.substring(remote.indexOf('<')) : "<" + remote + ">";
            calls[id] = c;
            FarParty.DTMF.put(id, new StringBuilder());
            return c;
        }
        return null;
    }

    private void setState(Call c, int st, int code, String text) {
        c.state = st;
        c.lastStatus = code;
        c.lastText = text;
        if (st == 5) c.connectedAt = SystemClock.elapsedRealtime();
        if (st == 6) {
            c.endedAt = SystemClock.elapsedRealtime();
            if (c.port >= 0) listener.onDisconnectedCallStats(c.id, stats(c));
        }
        listener.onCallState(c.id, info(c));
        if (st == 6) {
            calls[c.id] = null;
            ports.remove(c.port);
        }
    }

    private void respond(Call c, int code) {
        if (code >= 300) setState(c, 6, code, text(code));
        else if (code >= 200) answered(c, code);
        else if (c.state < 3) setState(c, 3, code, text(code));
    }

    private void answered(Call c, int code) {
        int best = -1;
        for (Map.Entry<String, Integer> e : codecs.entrySet()) {
            if (e.getValue() > best) {
                best = e.getValue();
                c.codec = e.getKey();
            }
        }
        c.port = freePort();
        ports.add(c.port);
        c.mediaStatus = 1;
        listener.onCallMediaState(c.id, info(c));
        if (c.codec.startsWith("opus")) listener.onBitrateChanged(opusBps());
        setState(c, 4, code, text(code));
        if (c.state == 4) setState(c, 5, code, text(code));
    }

    private void hangup(Call c, int code) {
        if (c.state >= 4) {
            FarParty.log(c.id + " BYE");
            setState(c, 6, 200, "Normal call clearing");
        } else if (c.uas) {
            int st = code == 0 ? 603 : code;
            FarParty.log(c.id + " " + st);
            setState(c, 6, st, text(st));
        } else {
            FarParty.log(c.id + " CANCEL");
            setState(c, 6, 487, text(487));
        }
    }

    /** A re-INVITE; direction null when the far party sent it. */
    private void reinvite(Call c, String direction) {
        c.mediaStatus = c.localHold ? 2 : c.remoteHold ? 3 : 1;
        if (direction != null) FarParty.log(c.id + " re-INVITE " + direction);
        listener.onCallTsxState(c.id, info(c));
        listener.onCallMediaState(c.id, info(c));
    }

    private CallInfo info(Call c) {
        return new CallInfo(c.id, c.sipCallId, c.remote, c.contact, c.state, c.lastStatus, c.lastText, c.uas,
                c.mediaStatus, c.port, c.localHold, c.remoteHold, (int) (connectedMs(c) / 1000));
    }

    /** Time since the call was confirmed, up to its end; 0 before. */
    private static long connectedMs(Call c) {
        if (c.connectedAt < 0) return 0;
        return (c.endedAt >= 0 ? c.endedAt : SystemClock.elapsedRealtime()) - c.connectedAt;
    }

    private int opusBps() {
        return opus.initialBitrate > 0 ? opus.initialBitrate : opus.bitRate;
    }

    /** Packets flow every ptime from confirmation; rx loses one in 250, tx one in 500; headers add 40 bytes a packet. */
    private CallStats stats(Call c) {
        // These figures are synthesized from the call's connected time, using fixed loss rates and
        // fixed codec bitrates, whereas pjsua measures them from the RTP and RTCP actually
        // exchanged.
        int packets = (int) (connectedMs(c) / ptime);
        String[] id = c.codec.split("/");
        int payload = id[0].equals("opus") ? opusBps() : id[0].equals("GSM") ? 13200 : id[0].equals("iLBC") ? 15200
                : id[0].equals("speex") ? 24600 : 64000;
        int bps = packets == 0 ? 0 : payload + 40 * 8 * 1000 / ptime;
        int khz = (id[0].equals("opus") ? opus.sampleRate : Integer.parseInt(id[1])) / 1000;
        return new CallStats(id[0], khz, stream(packets, 500, bps, 0.8), stream(packets, 250, bps, 1.0));
    }

    private static CallStats.StreamStats stream(int packets, int lossEvery, int bps, double jitterFactor) {
        if (packets == 0) return new CallStats.StreamStats(0, 0, 0);
        return new CallStats.StreamStats(jitterFactor * (1 + Math.log1p(packets / 50.0)), bps,
                100.0 * (packets / lossEvery) / packets);
    }

    private int freePort() {
        int p = 1;
        while (ports.contains(p)) p++;
        return p;
    }

    private Recorder rec(int id) throws PjSipException {
        need(2);
        Recorder r = recorders.get(id);
        if (r == null) throw err(70004);
        return r;
    }

    private void finish(Recorder r) {
        // The samples are silence, or a fixed sine tone once a call port fed the recorder, and are
        // capped at 30 s in this stub, whereas pjsua's recorder writes the audio that reaches its
        // port.
        long ms = r.since < 0 ? 0 : Math.min(SystemClock.elapsedRealtime() - r.since, 30000);
        int n = (int) (ms * clockRate / 1000);
        ByteBuffer d = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < n; i++) {
            d.putShort(r.hearsCall ? (short) (800 * Math.sin(2 * Math.PI * 425 * i / clockRate)) : 0);
        }
        try {
            write(r, d.array());
        } catch (PjSipException ignored) {
            // the file went away meanwhile, as a native writer would lose it
        }
    }

    private void write(Recorder r, byte[] data) throws PjSipException {
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes()).putInt(36 + data.length).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(clockRate).putInt(clockRate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(data.length);
        try (RandomAccessFile f = new RandomAccessFile(r.file, "rw")) {
            f.setLength(0);
            f.write(h.array());
            f.write(data);
        } catch (IOException e) {
            throw err(120002);
        }
    }
}
