// Stand-in for the native pjsua engine (custom JNI wrapper around pjsua): a snapshot of pjsua_call_info,
// built by org.pjsip.Pjsua.
package org.pjsip.call;

import java.util.ArrayList;
import java.util.List;

public class CallInfo {
    private static final String[] STATES = {"NULL", "CALLING", "INCOMING", "EARLY", "CONNECTING", "CONFIRMED", "DISCONNCTD"};
    private final int id, invState, lastStatus, mediaStatus, connectDuration;
    private final String callId, remoteInfo, remoteContact, lastStatusText;
    private final boolean remoteOffer, localHold, remoteHold;
    private final List<MediaInfo> media = new ArrayList<>();

    public CallInfo(int id, String callId, String remoteInfo, String remoteContact, int invState, int lastStatus,
                    String lastStatusText, boolean remoteOffer, int mediaStatus, int confPort, boolean localHold,
                    boolean remoteHold, int connectDuration) {
        this.id = id;
        this.callId = callId;
        this.remoteInfo = remoteInfo;
        this.remoteContact = remoteContact;
        this.invState = invState;
        this.lastStatus = lastStatus;
        this.lastStatusText = lastStatusText;
        this.remoteOffer = remoteOffer;
        this.mediaStatus = mediaStatus;
        this.localHold = localHold;
        this.remoteHold = remoteHold;
        this.connectDuration = connectDuration;
        if (confPort >= 0) media.add(new MediaInfo(confPort));
    }

    /** pjsua call id (slot). */
    public int getId() { return id; }

    /** SIP Call-ID. */
    public String getCallId() { return callId; }

    /** Remote party as in the From/To header, e.g. "\"Bob\" &lt;sip:101@pbx&gt;". */
    public String getRemoteInfo() { return remoteInfo; }

    public String getRemoteContact() { return remoteContact; }

    /** pjsip inv state: 0 null, 1 calling, 2 incoming, 3 early, 4 connecting, 5 confirmed, 6 disconnected. */
    public int getInvState() { return invState; }

    public String getStateText() { return STATES[invState]; }

    public int getLastStatus() { return lastStatus; }

    public String getLastStatusText() { return lastStatusText; }

    /** Media status: 0 none, 1 active, 2 local hold, 3 remote hold. */
    public int getCallMediaStatus() { return mediaStatus; }

    /** Whole seconds since the call was confirmed (frozen at disconnect). */
    public int getConnectDuration() { return connectDuration; }

    /** INVITE received and not yet answered (state 2). */
    public boolean isIncoming() { return invState == 2; }

    /** Provisional response sent or received (state 3). */
    public boolean isEarly() { return invState == 3; }

    /** The far party made the offer: the call came in. */
    public boolean isRemoteOffer() { return remoteOffer; }

    public boolean isLocalHold() { return localHold; }

    public boolean isRemoteHold() { return remoteHold; }

    /** Media entries: one audio stream once media is up, none before. */
    public List<MediaInfo> getMedia() { return media; }

    @Override
    public String toString() {
        return "CallInfo{id=" + id + ", callId=" + callId + ", remote=" + remoteInfo + ", state=" + getStateText()
                + ", last=" + lastStatus + " " + lastStatusText + ", media=" + mediaStatus + ", duration=" + connectDuration + "}";
    }

    public static class MediaInfo {
        private final Stream stream;

        MediaInfo(int confPort) { stream = new Stream(new Audio(confPort)); }

        public Stream getStream() { return stream; }
    }

    public static class Stream {
        private final Audio audio;

        Stream(Audio audio) { this.audio = audio; }

        public Audio getAudio() { return audio; }
    }

    public static class Audio {
        private final int confPort;

        Audio(int confPort) { this.confPort = confPort; }

        /** Conference bridge slot of the call's audio. */
        public int getConfPort() { return confPort; }
    }
}
