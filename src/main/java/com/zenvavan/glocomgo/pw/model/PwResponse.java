/*
 * Gson fills this envelope for every subclass, and each subclass adds its own reply fields;
 * callers check isSuccessful first and read the error pair when it is false.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

/**
 * Base of the PW responses: the envelope ("type":"response", "action") plus the outcome shared
 * by every command reply.
 */
public class PwResponse {

    @SerializedName("type")
    private String type;
    @SerializedName("action")
    private String action;
    /**
     * Stays false when the key is absent, so a reply without it counts as failed.
     */
    @SerializedName("successful")
    private boolean successful;
    @SerializedName("error_code")
    private int errorCode;
    @SerializedName("error_message")
    private String errorMessage;

    public boolean isSuccessful() {
        return successful;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [action=" + action + ", successful=" + successful
                + ", errorCode=" + errorCode + ", errorMessage=" + errorMessage + "]";
    }
}
