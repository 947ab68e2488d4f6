/*
 * Holds a single event whose state is set by one of three setters before it is posted.
 */
package com.zenvavan.glocomgo.service;

/**
 * EventBus events about the device's network.
 */
public class ConnectivityEvents {

    /** The active network type changed. */
    public static class ConnectivityChanged {
        public boolean connected;
        public boolean mobile;

        /**
         * Each setter writes both flags, so mobile is only ever true together with connected, and
         * a reused event keeps no stale value.
         */
        public void setNotConnected() {
            connected = false;
            mobile = false;
        }

        public void setMobileConnected() {
            connected = true;
            mobile = true;
        }

        public void setOtherConnected() {
            connected = true;
            mobile = false;
        }
    }
}
