// Stand-in for the native pjsua engine (custom JNI wrapper around pjsua): pj_qos_params.
package org.pjsip.transport;

public class QosParams {
    // Not used by the stand-in engine (no sockets):
    public void setFlags(int flags) { }
    public void setDscpVal(int dscp) { }
}
