package com.zenvavan.glocomgo.model;

/**
 * EventBus event: outcome of a callback request ("call").
 */
public class CallbackResp {

    private boolean success;
    private String message;

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
