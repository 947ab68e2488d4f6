package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

/**
 * PW event "event_conf_finished": the conference bridge with this uid ended.
 */
public class ConferenceFinishedEvent {

    @SerializedName("uid")
    private String uid;

    public String getUid() {
        return uid;
    }
}
