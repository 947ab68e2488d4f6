// Stand-in for the native pjsua engine (custom JNI wrapper around pjsua): pjmedia_srtp_info of a call.
package org.pjsip.media;

public class SrtpInfo {
    private final boolean active;

    public SrtpInfo(boolean active) { this.active = active; }

    @Override
    public String toString() { return "SrtpInfo{active=" + active + (active ? ", crypto=AES_CM_128_HMAC_SHA1_80" : "") + "}"; }
}
