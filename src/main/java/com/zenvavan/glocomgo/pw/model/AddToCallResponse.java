package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to "add_into_call": the conference the call was turned into.
 */
public class AddToCallResponse extends PwResponse {

    @SerializedName("conference_number")
    private String conferenceNumber;

    public String getConferenceNumber() {
        return conferenceNumber;
    }
}
