// Stand-in for the native pjsua engine (custom JNI wrapper around pjsua): a pjlib/pjsip status as an exception.
package org.pjsip.utils;

public class PjSipException extends Exception {
    private final int code;

    public PjSipException(int code, String message) {
        super(message);
        this.code = code;
    }

    /** pjlib/pjsip status code, e.g. 171140 = INVITE session already terminated. */
    public int getCode() {
        return code;
    }
}
