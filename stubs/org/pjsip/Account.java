// Stand-in for the native pjsua engine (custom JNI wrapper around pjsua): pjsua_acc_config, plus the
// registration state the engine keeps for the account.
package org.pjsip;

import org.pjsip.transport.TransportConfig;

import java.util.ArrayList;
import java.util.List;

public class Account {
    String id, regUri;
    private final List<String> proxies = new ArrayList<>();
    Credentials credentials;
    int srtpUse, regTimeout = 300;
    int regCode; // last answer of the registrar, 0 before any

    public List<String> getProxies() { return proxies; }
    public void setId(String id) { this.id = id; }
    public void setRegUri(String regUri) { this.regUri = regUri; }
    public void setCredentials(Credentials credentials) { this.credentials = credentials; }
    public void setRegTimeout(int seconds) { regTimeout = seconds; }
    public void setSrtpUse(int use) { srtpUse = use; }

    // Not used by the stand-in engine (nothing on the wire):
    public void setContactUriParams(String params) { }
    public void setContactUseSrcPort(boolean use) { }
    public void setKeepAliveInterval(int seconds) { }
    public void setRegDelayBeforeRefresh(int seconds) { }
    public void setRegRetryInterval(int seconds) { }
    public void setUseRfc5626(boolean use) { }
    public void setRfc5626InstanceId(String instanceId) { }
    public void setRfc5626RegId(String regId) { }
    public void setRtpConfig(TransportConfig rtpConfig) { }
    public void setSrtpSecureSignaling(int level) { }
}
