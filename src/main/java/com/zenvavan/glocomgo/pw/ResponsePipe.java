package com.zenvavan.glocomgo.pw;

/**
 * Hands incoming messages to the registered listeners.
 */
public interface ResponsePipe {

    void registerListener(PwResponseListener listener);

    void unregisterListener(PwResponseListener listener);
}
