/*
 * Holds one server call, filled by Gson from the "call" objects of replies and events and then
 * changed in place through its setters. Identity rests on uid alone, because equals and hashCode
 * ignore every other field. A call whose state, number or ids change therefore stays the same list
 * or map entry.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

/**
 * A PBX call as the server reports it. Two calls are equal when their uids are, so a list keeps
 * one entry per server call.
 */
public class Call {

    /**
     * The identity key. A null uid makes the call equal to nothing, not even itself, so a list's
     * contains or remove cannot find it.
     */
    @SerializedName("uid")
    private String uid;
    @SerializedName("sip_call_id")
    private String sipCallId;
    @SerializedName("state")
    private int state;
    @SerializedName("number")
    private String number;
    @SerializedName("call_type")
    private int callType;
    @SerializedName("call_record")
    private int callRecord;
    @SerializedName("conference_id")
    private String conferenceId;
    @SerializedName("connected_name")
    private String connectedName;
    @SerializedName("connected_number")
    private String connectedNumber;

    public String getUid() {
        return uid;
    }

    public String getSipCallId() {
        return sipCallId;
    }

    public void setSipCallId(String sipCallId) {
        this.sipCallId = sipCallId;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getCallType() {
        return callType;
    }

    public void setCallType(int callType) {
        this.callType = callType;
    }

    public void setCallRecord(int callRecord) {
        this.callRecord = callRecord;
    }

    public String getConferenceId() {
        return conferenceId;
    }

    public void setConferenceId(String conferenceId) {
        this.conferenceId = conferenceId;
    }

    /**
     * A call is part of a conference when it carries a conference id.
     */
    public boolean isConferenceCall() {
        // Both null and "" count as no conference, so setting either through setConferenceId ends
        // conference membership.
        return conferenceId != null && !conferenceId.isEmpty();
    }

    public void setConnectedName(String connectedName) {
        this.connectedName = connectedName;
    }

    public String getConnectedNumber() {
        return connectedNumber;
    }

    public void setConnectedNumber(String connectedNumber) {
        this.connectedNumber = connectedNumber;
    }

    @Override
    public boolean equals(Object o) {
        // Only uids are compared: two Calls with uid "a" but states 1 and 2 are equal.
        return o instanceof Call && uid != null && uid.equals(((Call) o).uid);
    }

    @Override
    public int hashCode() {
        // Consistent with equals, since equal uids give equal hashes; the 0 for a null uid never
        // matters for equality, because such a call equals nothing.
        return uid == null ? 0 : uid.hashCode();
    }

    @Override
    public String toString() {
        return "Call [uid=" + uid + ", sipCallId=" + sipCallId + ", state=" + state + ", number=" + number
                + ", callType=" + callType + ", conferenceId=" + conferenceId + ", connectedName=" + connectedName
                + ", connectedNumber=" + connectedNumber + "]";
    }
}
