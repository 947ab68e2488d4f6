package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to "auth". The secret is the SIP digest password; the tenant code picks the branding call.
 */
public class LoginResponse extends PwResponse {

    @SerializedName("extension")
    private String extension;
    @SerializedName("secret")
    private String secret;
    @SerializedName("pbxware_version")
    private String pbxwareVersion;
    @SerializedName("protocol_version")
    private int protocolVersion;
    @SerializedName("tenant_code")
    private String tenantCode;

    public String getExtension() {
        return extension;
    }

    public String getSecret() {
        return secret;
    }

    public String getPbxwareVersion() {
        return pbxwareVersion;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public String getTenantCode() {
        return tenantCode;
    }
}
