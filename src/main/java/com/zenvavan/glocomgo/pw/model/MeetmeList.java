package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Reply to "cmd_meetme_list": the static (meet-me) conference rooms.
 */
public class MeetmeList extends PwResponse {

    @SerializedName("conferences")
    private ArrayList<Conference> conferences;

    public ArrayList<Conference> getConferences() {
        return conferences;
    }
}
