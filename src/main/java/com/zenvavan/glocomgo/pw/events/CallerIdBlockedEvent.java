package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

/**
 * PW event "event_block_callerid": caller ID blocking of an extension changed.
 */
public class CallerIdBlockedEvent {

    @SerializedName("extension")
    private String extension;
    @SerializedName("blocked")
    private boolean blocked;

    public String getExtension() {
        return extension;
    }

    public boolean isBlocked() {
        return blocked;
    }
}
