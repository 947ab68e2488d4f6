// Stand-in for the native pjsua engine (custom JNI wrapper around pjsua): pjsua_transport_config.
package org.pjsip.transport;

public class TransportConfig {
    // Not used by the stand-in engine (no sockets):
    public void setQosType(int type) { }
    public void setTlsSetting(TlsSetting setting) { }
}
