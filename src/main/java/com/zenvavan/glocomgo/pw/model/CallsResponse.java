package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Reply to "cmd_calls": the active calls and the conferences that have participants.
 */
public class CallsResponse extends PwResponse {

    @SerializedName("calls")
    private ArrayList<Call> calls;
    @SerializedName("conferences")
    private ArrayList<Conference> conferences;

    public ArrayList<Call> getCalls() {
        return calls;
    }

    public ArrayList<Conference> getConferences() {
        return conferences;
    }
}
