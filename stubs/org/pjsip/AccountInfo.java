// Stand-in for the native pjsua engine (custom JNI wrapper around pjsua): pjsua_acc_info.
package org.pjsip;

public class AccountInfo {
    private final int statusCode;

    AccountInfo(int statusCode) {
        this.statusCode = statusCode;
    }

    /** Last registration status code (0 before any answer). */
    public int getStatusCode() { return statusCode; }

    /** True while the registration is active. */
    public boolean isOnlineStatus() { return statusCode == 200; }

    @Override
    public String toString() { return "AccountInfo{status=" + statusCode + " " + Pjsua.text(statusCode) + "}"; }
}
