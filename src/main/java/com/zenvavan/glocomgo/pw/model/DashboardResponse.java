package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to "cmd_get_dashboard_data", cached in App.dashboardResponse and kept current by the DND,
 * call forwarding and caller ID events. DND is the string "1" or "0".
 */
public class DashboardResponse extends PwResponse {

    @SerializedName("dnd_enabled")
    private String dndEnabled;
    @SerializedName("call_forwarding_enabled")
    private boolean callForwardingEnabled;
    @SerializedName("caller_id_blocked")
    private boolean callerIdBlocked;

    public void setDndEnabled(String dndEnabled) {
        this.dndEnabled = dndEnabled;
    }

    public void setCallForwardingEnabled(boolean callForwardingEnabled) {
        this.callForwardingEnabled = callForwardingEnabled;
    }

    public void setCallerIdBlocked(boolean callerIdBlocked) {
        this.callerIdBlocked = callerIdBlocked;
    }
}
