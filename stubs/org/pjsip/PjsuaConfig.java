// Stand-in for the native pjsua engine (custom JNI wrapper around pjsua): pjsua_config.
package org.pjsip;

import java.util.ArrayList;
import java.util.List;

public class PjsuaConfig {
    int threadCount = 1;
    String userAgent;
    List<String> stunServers = new ArrayList<>();
    PjsuaListener listener;

    public void setThreadCount(int count) { threadCount = count; }
    public void setUserAgent(String userAgent) { this.userAgent = userAgent; }
    public void setStunServers(List<String> servers) { stunServers = servers; }
    public void setPjsuaListener(PjsuaListener listener) { this.listener = listener; }
}
