package com.zenvavan.glocomgo.sip.events;

/**
 * EventBus event: the network for SIP was lost or came back.
 */
public class NetworkConnectivityEvent {

    private final boolean connected;

    public NetworkConnectivityEvent(boolean connected) {
        this.connected = connected;
    }

    public boolean isConnected() {
        return connected;
    }
}
