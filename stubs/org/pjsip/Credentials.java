// Stand-in for the native pjsua engine (custom JNI wrapper around pjsua): pjsip_cred_info.
package org.pjsip;

public class Credentials {
    String username, data, realm, scheme;

    public void setUsername(String username) { this.username = username; }
    public void setData(String data) { this.data = data; }
    public void setRealm(String realm) { this.realm = realm; }
    public void setScheme(String scheme) { this.scheme = scheme; }
}
