// Stand-in for the native pjsua engine (custom JNI wrapper around pjsua): pjsua_acc_config, plus the
// registration state the engine keeps for the account.
package org.pjsip;

import org.pjsip.transport.TransportConfig;

import java.util.ArrayList;
import java.util.List;

public class Account {
    String id, regUri, contactUriParams, instanceId, regId;
    final List<String> proxies = new ArrayList<>();
    Credentials credentials;
    TransportConfig rtpConfig;
    int srtpUse, srtpSecureSignaling, keepAliveInterval = 15, regTimeout = 300, regDelayBeforeRefresh = 5, regRetryInterval = 300;
    boolean useRfc5626, contactUseSrcPort = true;
    int regCode; // last answer of the registrar, 0 before any

    public List<String> getProxies() { return proxies; }
    public void setId(String id) { this.id = id; }
    public void setRegUri(String regUri) { this.regUri = regUri; }
    public void setContactUriParams(String params) { contactUriParams = params; }
    public void setContactUseSrcPort(boolean use) { contactUseSrcPort = use; }
    public void setCredentials(Credentials credentials) { this.credentials = credentials; }
    public void setKeepAliveInterval(int seconds) { keepAliveInterval = seconds; }
    public void setRegTimeout(int seconds) { regTimeout = seconds; }
    public void setRegDelayBeforeRefresh(int seconds) { regDelayBeforeRefresh = seconds; }
    public void setRegRetryInterval(int seconds) { regRetryInterval = seconds; }
    public void setUseRfc5626(boolean use) { useRfc5626 = use; }
    public void setRfc5626InstanceId(String instanceId) { this.instanceId = instanceId; }
    public void setRfc5626RegId(String regId) { this.regId = regId; }
    public void setRtpConfig(TransportConfig rtpConfig) { this.rtpConfig = rtpConfig; }
    public void setSrtpUse(int use) { srtpUse = use; }
    public void setSrtpSecureSignaling(int level) { srtpSecureSignaling = level; }
}
