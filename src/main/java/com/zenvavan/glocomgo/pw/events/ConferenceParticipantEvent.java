/*
 * One holder serves four participant events, and which fields matter depends on eventName.
 * Conference.Participant.createFromEvent copies participantUid, cid, cidName, muted and talking
 * into a Participant, and Conference then looks participants up by that uid or cid.
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

/**
 * PW events "event_conf_join", "event_conf_leave", "event_conf_mute" and "event_conf_talking".
 * uid is the conference uid; the participant is given by participant_uid, cid and cid_name.
 */
public class ConferenceParticipantEvent {

    @SerializedName("event")
    private String eventName;
    @SerializedName("uid")
    private String uid;
    @SerializedName("participant_uid")
    private String participantUid;
    @SerializedName("cid")
    private String cid;
    @SerializedName("cid_name")
    private String cidName;
    /**
     * A join message without "muted" or "talking" leaves both false, so the new participant starts
     * unmuted and silent.
     */
    @SerializedName("muted")
    private boolean muted;
    @SerializedName("talking")
    private boolean talking;

    public String getEventName() {
        return eventName;
    }

    public String getUid() {
        return uid;
    }

    public String getParticipantUid() {
        return participantUid;
    }

    public String getCid() {
        return cid;
    }

    public String getCidName() {
        return cidName;
    }

    public boolean isMuted() {
        return muted;
    }

    public boolean isTalking() {
        return talking;
    }

    @Override
    public String toString() {
        // cidName is left out of the log text.
        return "ConferenceParticipantEvent [event=" + eventName + ", uid=" + uid + ", participantUid=" + participantUid
                + ", cid=" + cid + ", muted=" + muted + ", talking=" + talking + "]";
    }
}
