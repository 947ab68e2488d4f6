/*
 * Gson sets blocked from the reply, and a reply without "blocked" reads as false, meaning not
 * blocked.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to "cmd_get_block_callerid_status".
 */
public class CallerIdStatusResponse extends PwResponse {

    @SerializedName("blocked")
    private boolean blocked;

    public boolean getBlocked() {
        return blocked;
    }
}
