package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply to "cmd_get_enhanced_services": the names of the enhanced services enabled for the user.
 */
public class EnhancedServicesResponse extends PwResponse {

    @SerializedName("enabled")
    private List<String> enabled;

    public List<String> getEnabled() {
        return enabled;
    }
}
