package com.zenvavan.glocomgo.sip.events;

/**
 * EventBus events about SIP calls.
 */
public class Events {

    /** The list of SIP calls changed. */
    public static class CallsUpdated {}

    /** Blind-transfers the pjsua call callId to contact (an extension or number). */
    public static class TransferActiveCall {
        private final int callId;
        private final String contact;

        public TransferActiveCall(int callId, String contact) {
            this.callId = callId;
            this.contact = contact;
        }

        public int getCallId() { return callId; }

        public String getContact() { return contact; }
    }
}
