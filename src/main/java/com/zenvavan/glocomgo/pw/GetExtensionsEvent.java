package com.zenvavan.glocomgo.pw;

/**
 * EventBus event asking PwService for the extensions; PwService only logs it.
 */
public class GetExtensionsEvent {
}
