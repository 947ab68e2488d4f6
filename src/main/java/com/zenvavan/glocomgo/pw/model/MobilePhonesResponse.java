package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * Reply to "cmd_get_mobile_phones": phones is a list of one-entry maps, number to label, e.g.
 * [{"+38761111222":"Work"}].
 */
public class MobilePhonesResponse extends PwResponse {

    @SerializedName("phones")
    private List<Map<String, String>> phones;

    public List<Map<String, String>> getPhones() {
        return phones;
    }
}
