// Stand-in for the native pjsua engine (custom JNI wrapper around pjsua): pjsip_cred_info.
package org.pjsip;

public class Credentials {
    String username;

    public void setUsername(String username) { this.username = username; }

    // Not used by the stand-in engine (the registrar's answer is FarParty's):
    public void setData(String data) { }
    public void setRealm(String realm) { }
    public void setScheme(String scheme) { }
}
