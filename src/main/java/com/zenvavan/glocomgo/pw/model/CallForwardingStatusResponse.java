/*
 * Gson fills numbers from the reply's "numbers" array, and getNumbers returns null, not an empty
 * list, when that key is absent.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply to "cmd_get_call_forwarding_status": the forwarding target numbers.
 */
public class CallForwardingStatusResponse extends PwResponse {

    @SerializedName("numbers")
    private List<String> numbers;

    public List<String> getNumbers() {
        return numbers;
    }
}
