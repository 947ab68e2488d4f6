/*
 * Read-only holder that Gson fills by the @SerializedName keys, with no setters, so every value
 * comes from the JSON. Its fields line up with Call's setters one for one, but two keys differ
 * from Call's own: the conference id arrives as "conf_id" rather than "conference_id", and the
 * connected number as "connected_num" rather than "connected_number".
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

/**
 * PW event "event_call_updated": state, number, connected party or conference of the call with
 * this uid changed. A null sip_call_id keeps the call's current one.
 */
public class CallUpdatedEvent {

    @SerializedName("event")
    private String eventName;
    @SerializedName("uid")
    private String uid;
    /**
     * A message without "state" leaves 0, so an absent state cannot be told from a state of 0; the
     * same holds for callRecord and callType.
     */
    @SerializedName("state")
    private int state;
    @SerializedName("number")
    private String number;
    @SerializedName("call_record")
    private int callRecord;
    @SerializedName("call_type")
    private int callType;
    @SerializedName("sip_call_id")
    private String sipCallId;
    @SerializedName("conf_id")
    private String confId;
    @SerializedName("connected_name")
    private String connectedName;
    @SerializedName("connected_num")
    private String connectedNum;

    public String getEventName() {
        return eventName;
    }

    public String getUid() {
        return uid;
    }

    public int getState() {
        return state;
    }

    public String getNumber() {
        return number;
    }

    public int getCallRecord() {
        return callRecord;
    }

    public int getCallType() {
        return callType;
    }

    public String getSipCallId() {
        return sipCallId;
    }

    public String getConfId() {
        return confId;
    }

    public String getConnectedName() {
        return connectedName;
    }

    public String getConnectedNum() {
        return connectedNum;
    }

    @Override
    public String toString() {
        // callRecord and connectedName are left out, so log lines built from this do not show
        // them.
        return "CallUpdatedEvent [uid=" + uid + ", state=" + state + ", number=" + number + ", callType=" + callType
                + ", sipCallId=" + sipCallId + ", confId=" + confId + ", connectedNum=" + connectedNum + "]";
    }
}
