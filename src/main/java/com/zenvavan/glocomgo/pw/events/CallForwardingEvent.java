package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

/**
 * PW event "event_call_forwarding": call forwarding of an extension was switched on or off.
 */
public class CallForwardingEvent {

    @SerializedName("extension")
    private String extension;
    @SerializedName("enabled")
    private boolean enabled;

    public String getExtension() {
        return extension;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
