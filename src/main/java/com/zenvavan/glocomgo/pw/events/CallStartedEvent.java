package com.zenvavan.glocomgo.pw.events;

import com.zenvavan.glocomgo.pw.model.Call;
import com.google.gson.annotations.SerializedName;

/**
 * PW event "event_call_started": a PBX call involving the user started. sip_call_id is the SIP
 * Call-ID of this device's leg, uid the server's call uid.
 */
public class CallStartedEvent {

    @SerializedName("event")
    private String eventName;
    @SerializedName("sip_call_id")
    private String sipCallId;
    @SerializedName("uid")
    private String uid;
    @SerializedName("call")
    private Call call;

    public String getEventName() {
        return eventName;
    }

    public String getSipCallId() {
        return sipCallId;
    }

    public String getUid() {
        return uid;
    }

    public Call getCall() {
        return call;
    }
}
