// Stand-in for the native pjsua engine (custom JNI wrapper around pjsua): pjsip_tls_setting.
package org.pjsip.transport;

public class TlsSetting {
    private int qosType;

    public void setQosType(int type) { qosType = type; }
}
