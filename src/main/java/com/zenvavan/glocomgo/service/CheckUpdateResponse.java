package com.zenvavan.glocomgo.service;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the update check REST call. code 0 means the update info is valid.
 */
public class CheckUpdateResponse {

    @SerializedName("code")
    private int code;
    @SerializedName("version")
    private String version;
    @SerializedName("link")
    private String link;
    @SerializedName("change_log")
    private String changeLog;

    public int getCode() {
        return code;
    }

    public String getVersion() {
        return version;
    }

    public String getLink() {
        return link;
    }

    public String getChangeLog() {
        return changeLog;
    }
}
