package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

/**
 * PW event "event_async_req_status": progress of an asynchronous request ("add_into_call",
 * "start_conf" or the callback "call"). state is the participant status (5 = adding failed),
 * state_text its display text.
 */
public class AsyncRequestStatus {

    @SerializedName("event")
    private String event;
    @SerializedName("action")
    private String action;
    @SerializedName("request_type")
    private int requestType;
    @SerializedName("conference_number")
    private String conferenceNumber;
    @SerializedName("number")
    private String number;
    @SerializedName("state")
    private int state;
    @SerializedName("state_text")
    private String stateText;

    public String getEvent() {
        return event;
    }

    public String getAction() {
        return action;
    }

    public int getRequestType() {
        return requestType;
    }

    public String getConferenceNumber() {
        return conferenceNumber;
    }

    public String getNumber() {
        return number;
    }

    public int getState() {
        return state;
    }

    public String getStateText() {
        return stateText;
    }
}
