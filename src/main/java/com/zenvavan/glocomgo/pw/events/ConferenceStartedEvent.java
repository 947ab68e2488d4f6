package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

/**
 * PW event "event_conf_started": a conference bridge became active. Turned into a Conference by
 * Conference.createFromEvent.
 */
public class ConferenceStartedEvent {

    @SerializedName("uid")
    private String uid;
    @SerializedName("number")
    private String number;
    @SerializedName("name")
    private String name;
    @SerializedName("dynamic_conf")
    private int dynamicConf;

    public String getUid() {
        return uid;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public int getDynamicConf() {
        return dynamicConf;
    }
}
