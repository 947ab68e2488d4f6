/*
 * Gson fills newMessages from the event, and a message without "new_messages" leaves it at 0.
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

/**
 * PW event "event_voicemail_message_waiting" (MWI).
 */
public class VmWaitingEvent {

    @SerializedName("new_messages")
    private int newMessages;

    public int getNewMessages() {
        return newMessages;
    }
}
