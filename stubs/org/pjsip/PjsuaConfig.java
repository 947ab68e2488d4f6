// Stand-in for the native pjsua engine (custom JNI wrapper around pjsua): pjsua_config.
package org.pjsip;

import java.util.List;

public class PjsuaConfig {
    PjsuaListener listener;

    public void setPjsuaListener(PjsuaListener listener) { this.listener = listener; }

    // Not used by the stand-in engine (no worker thread, nothing on the wire):
    public void setThreadCount(int count) { }
    public void setUserAgent(String userAgent) { }
    public void setStunServers(List<String> servers) { }
}
