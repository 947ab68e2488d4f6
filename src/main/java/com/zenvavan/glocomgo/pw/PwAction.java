package com.zenvavan.glocomgo.pw;

/**
 * A request that can be sent either blocking (execute) or asynchronously (enqueue).
 */
public interface PwAction {

    /** Blocks until the matching response arrives; not for the UI thread. */
    Object execute() throws Exception;

    /** Sends the request and reports the response or the write error to the callback. */
    void enqueue(PwCommand.Callback callback);
}
