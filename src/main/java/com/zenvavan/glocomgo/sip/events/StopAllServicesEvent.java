package com.zenvavan.glocomgo.sip.events;

/**
 * EventBus event: disconnect and stop the services (logout request).
 */
public class StopAllServicesEvent {
}
