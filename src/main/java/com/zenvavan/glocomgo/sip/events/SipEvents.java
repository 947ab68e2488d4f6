package com.zenvavan.glocomgo.sip.events;

/**
 * EventBus events about the SIP side.
 */
public class SipEvents {

    /** A missed call was recorded. */
    public static class MissedCall {}

    /** Restart the SIP stack. */
    public static class RestartStack {}

    /** The user switched the Bluetooth audio route on or off. */
    public static class SetBtOn {
        private final boolean on;

        public SetBtOn(boolean on) {
            this.on = on;
        }

        public boolean isOn() { return on; }
    }
}
