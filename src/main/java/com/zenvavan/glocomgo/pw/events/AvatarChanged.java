/*
 * Gson fills the two fields from the event's keys; a key the message lacks leaves its getter
 * returning null.
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

/**
 * PW event "event_avatar_changed": an extension's avatar file changed.
 */
public class AvatarChanged {

    @SerializedName("from_extension")
    private String fromExtension;
    @SerializedName("new_avatar")
    private String newAvatar;

    public String getFromExtension() {
        return fromExtension;
    }

    public String getNewAvatar() {
        return newAvatar;
    }
}
