// Stand-in for the native pjsua engine (custom JNI wrapper around pjsua): pjsip_tls_setting.
package org.pjsip.transport;

public class TlsSetting {
    // Not used by the stand-in engine (no sockets):
    public void setQosType(int type) { }
}
