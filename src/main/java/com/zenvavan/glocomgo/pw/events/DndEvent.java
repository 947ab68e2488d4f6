package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

/**
 * PW event "event_dnd": do-not-disturb of an extension was switched on or off.
 */
public class DndEvent {

    @SerializedName("extension")
    private String extension;
    @SerializedName("dnd_on")
    private boolean dndOn;

    public String getExtension() {
        return extension;
    }

    public boolean isDndOn() {
        return dndOn;
    }
}
