/*
 * An immutable record of one pjsua IP change step, posted on the bus.
 */
package com.zenvavan.glocomgo.sip.events;

import org.pjsip.transport.IpChangeOpInfo;

/**
 * EventBus event: progress of pjsua's IP change handling.
 */
public class IpChangeEvent {

    /**
     * The raw pjsua operation code, reachable only through its getter, while status and opInfo are
     * read directly.
     */
    private final int ipChangeOpType;
    public final boolean status;
    public final IpChangeOpInfo opInfo;

    public IpChangeEvent(int ipChangeOpType, boolean status, IpChangeOpInfo opInfo) {
        this.ipChangeOpType = ipChangeOpType;
        this.status = status;
        this.opInfo = opInfo;
    }

    public int getIpChangeOpType() {
        return ipChangeOpType;
    }
}
