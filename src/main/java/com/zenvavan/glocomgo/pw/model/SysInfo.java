/*
 * Gson-parsed server info, read-only after parsing, with the success and error outcome inherited
 * from PwResponse.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to "sys_info".
 */
public class SysInfo extends PwResponse {

    /**
     * Stays 0 when the reply has no api_version key, since Gson leaves a missing primitive at its
     * default.
     */
    @SerializedName("api_version")
    private int apiVersion;
    @SerializedName("license")
    private String license;
    @SerializedName("pbxware_version")
    private String pbxwareVersion;

    public int getApiVersion() {
        return apiVersion;
    }

    public String getLicense() {
        return license;
    }

    public String getPbxwareVersion() {
        return pbxwareVersion;
    }
}
