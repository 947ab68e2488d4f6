package com.zenvavan.glocomgo.pw.model;

/**
 * EventBus event with the outcome of "start_conf"; built locally, never parsed. success is 1 on
 * success.
 */
public class StartConferenceResponse {

    public int success;
    public int errorCode;
    public String errorMessage;

    public void setSuccess(int success) {
        this.success = success;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
