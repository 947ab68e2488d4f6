// Stand-in for the native pjsua engine (custom JNI wrapper around pjsua): pj_qos_params.
package org.pjsip.transport;

public class QosParams {
    private int flags, dscpVal;

    public void setFlags(int flags) { this.flags = flags; }
    public void setDscpVal(int dscp) { dscpVal = dscp; }
}
