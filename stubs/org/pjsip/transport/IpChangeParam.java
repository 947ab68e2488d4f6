// Stand-in for the native pjsua engine (custom JNI wrapper around pjsua): pjsua_ip_change_param
// (defaults: restart the listener; no member is set by the app).
package org.pjsip.transport;

public class IpChangeParam {
}
