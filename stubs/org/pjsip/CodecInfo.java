// Stand-in for the native pjsua engine (custom JNI wrapper around pjsua): pjsua_codec_info.
package org.pjsip;

public class CodecInfo {
    private final String codecId;
    private final int priority;

    CodecInfo(String codecId, int priority) {
        this.codecId = codecId;
        this.priority = priority;
    }

    @Override
    public String toString() { return codecId + ":" + priority; }
}
