// Stand-in for the native pjsua engine (custom JNI wrapper around pjsua): pjsua_ip_change_op_info.
package org.pjsip.transport;

public class IpChangeOpInfo {
    private final String info;

    public IpChangeOpInfo(String info) { this.info = info; }

    @Override
    public String toString() { return info; }
}
