package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply to "extensions". checksum_result 1 means the list is unchanged since the checksum the
 * client sent, and then extensions may be absent.
 */
public class ExtensionsResponse extends PwResponse {

    @SerializedName("checksum")
    private String checksum;
    @SerializedName("checksum_result")
    private int checksumResult;
    @SerializedName("extensions")
    private List<Extension> extensions;

    public String getChecksum() {
        return checksum;
    }

    public int getChecksumResult() {
        return checksumResult;
    }

    public List<Extension> getExtensions() {
        return extensions;
    }
}
