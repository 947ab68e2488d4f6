// Stand-in for the native pjsua engine (custom JNI wrapper around pjsua): pjsua_reg_info with its
// pjsip_regc_cbparam.
package org.pjsip;

public class RegInfo {
    private final CbParam cbParam;

    RegInfo(int code, String reason, int expiration) {
        cbParam = new CbParam(code, reason, expiration);
    }

    public CbParam getCbParam() { return cbParam; }

    @Override
    public String toString() {
        return "RegInfo{" + cbParam.code + " " + cbParam.reason + ", expires=" + cbParam.expiration + "}";
    }

    public static class CbParam {
        private final int code, expiration;
        private final String reason;

        CbParam(int code, String reason, int expiration) {
            this.code = code;
            this.reason = reason;
            this.expiration = expiration;
        }

        /** SIP status of the REGISTER answer. */
        public int getCode() { return code; }

        public String getReason() { return reason; }

        /** Granted seconds; -1 (not specified) when the registration failed. */
        public int getExpiration() { return expiration; }
    }
}
