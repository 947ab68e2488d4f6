// Stand-in for the native pjsua engine (custom JNI wrapper around pjsua): pjsua_transport_config.
package org.pjsip.transport;

public class TransportConfig {
    private int qosType;
    private TlsSetting tlsSetting;

    public void setQosType(int type) { qosType = type; }
    public void setTlsSetting(TlsSetting setting) { tlsSetting = setting; }
}
