package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

/**
 * PW event "extension_hint": the presence (BLF) state of one extension changed.
 */
public class ExtensionHintEvent {

    @SerializedName("extension")
    private String extension;
    @SerializedName("hint")
    private int hint;

    public String getExtension() {
        return extension;
    }

    public int getHint() {
        return hint;
    }
}
