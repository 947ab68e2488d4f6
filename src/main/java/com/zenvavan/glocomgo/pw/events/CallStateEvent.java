package com.zenvavan.glocomgo.pw.events;

import com.zenvavan.glocomgo.pw.model.Call;
import com.google.gson.annotations.SerializedName;

/**
 * PW events "event_call_connected" and "event_call_finished"; the name tells them apart.
 */
public class CallStateEvent {

    @SerializedName("event")
    private String eventName;
    @SerializedName("call")
    private Call call;

    public String getEventName() {
        return eventName;
    }

    public Call getCall() {
        return call;
    }
}
