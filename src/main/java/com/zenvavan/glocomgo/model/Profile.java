package com.zenvavan.glocomgo.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zenvavan.glocomgo.ui.settings.PhoneNumber;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user's profile, kept as one Gson JSON string in the "profile" preferences file.
 * Setters only change the object and return it; save() persists it. Strings default to "" and
 * numbers to 0, so an unsaved profile never matches a real SIP configuration.
 */
public class Profile {

    public static final String TAG = Profile.class.getSimpleName();
    private static final String PREFS_NAME = "profile";
    private static final String KEY = "profile";

    private transient SharedPreferences prefs;

    private String email = "";
    private String password = "";
    private String serverAddress = "";
    private int serverPort;
    private String extension = "";
    private String secret = "";
    private String name = "";
    private String departments = "";
    private String avatarFileName = "";
    private String pbxVersion = "";
    private String protocolVersion = "";
    private String pwProxyApiVersion = "";
    private String tenantCode = "";
    private String license = "";
    private String extensionsPWChecksum = "";
    private String sipProxy = "";
    private int sipPort;
    private int tcpPort;
    private int tlsPort;
    private boolean tlsEnabled;
    private String voicemailNumber = "";
    private String voicemailTransferNumber = "";
    private String callerIdListNumber = "";
    private String callMonitorNumber = "";
    private String callForwardingOnNumber = "";
    private String callForwardingOffNumber = "";
    private String jabberId = "";
    private String international = "";
    private String pbxCountryPrefix = "";
    private String countryCode = "";
    private String phoneNumber = "";
    private String formattedPhoneNumber = "";
    private List<PhoneNumber> phoneNumbers = new ArrayList<>();
    private int voicemailCount;
    private int missedCallsCount;
    private String publicKey = "";
    private String privateKey = "";

    public static Profile load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Profile profile = new Gson().fromJson(prefs.getString(KEY, "{}"), Profile.class);
        profile.prefs = prefs;
        return profile;
    }

    public synchronized Profile save() {
        prefs.edit().putString(KEY, new Gson().toJson(this)).apply();
        return this;
    }

    /**
     * Clears everything that belongs to the signed-in session. The e-mail (to prefill the sign-in
     * screen) and the device key pair are kept. The extensions checksum is cleared with the
     * extensions table, so the next sign-in fetches the full list.
     */
    public synchronized Profile resetOnLogout() {
        password = serverAddress = extension = secret = name = departments = avatarFileName = "";
        pbxVersion = protocolVersion = pwProxyApiVersion = tenantCode = license = extensionsPWChecksum = "";
        sipProxy = voicemailNumber = voicemailTransferNumber = callerIdListNumber = callMonitorNumber = "";
        callForwardingOnNumber = callForwardingOffNumber = jabberId = international = pbxCountryPrefix = "";
        countryCode = phoneNumber = formattedPhoneNumber = "";
        serverPort = sipPort = tcpPort = tlsPort = voicemailCount = missedCallsCount = 0;
        tlsEnabled = false;
        phoneNumbers = new ArrayList<>();
        return this;
    }

    public synchronized Profile incrementMissedCallsCount() {
        missedCallsCount++;
        return this;
    }

    /**
     * Signed in: credentials given and the PBX found for them (ResolveDnsEvent saved its address).
     */
    public boolean isCompleted() {
        return !TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)
                && !TextUtils.isEmpty(serverAddress) && serverPort > 0;
    }

    /**
     * Logged out is the opposite of signed in: a cleared password (or no PBX yet) means the
     * service must not connect, and on StopAllServicesEvent the session data and DB are wiped.
     */
    public boolean isLoggedOut() {
        return !isCompleted();
    }

    /**
     * The SIP port of the PBX configuration, plus one while SIP over TLS is on (5060 -> 5061),
     * as the cmd_pbxware_config handler compares it.
     */
    public int getSipPort() {
        return tlsEnabled ? sipPort + 1 : sipPort;
    }

    /**
     * "host:port" of the SIP proxy. Only TCP and TLS transports are created, so the port is the
     * configured TLS port (else the TLS-adjusted SIP port) with TLS on, and the TCP port (else the
     * SIP port) with it off.
     */
    public String getSipDomainAddress() {
        int port = tlsEnabled ? (tlsPort > 0 ? tlsPort : getSipPort()) : (tcpPort > 0 ? tcpPort : sipPort);
        return sipProxy + ":" + port;
    }

    /** Account id, e.g. "sip:1001@pbx.example.com:5061". */
    public String getFullSipDomain() {
        return "sip:" + getSipUsername() + "@" + getSipDomainAddress();
    }

    /** Registrar and outbound proxy, e.g. "sip:pbx.example.com:5061;transport=tls". */
    public String getRegUri() {
        return "sip:" + getSipDomainAddress() + ";transport=" + (tlsEnabled ? "tls" : "tcp");
    }

    /** The SIP user is the extension the PBX gave on sign-in; its secret is the password. */
    public String getSipUsername() {
        return extension;
    }

    public String getEmail() { return email; }
    public String getVoicemailNumber() { return voicemailNumber; }
    public String getPassword() { return password; }
    public String getServerAddress() { return serverAddress; }
    public int getServerPort() { return serverPort; }
    public String getExtension() { return extension; }
    public String getSecret() { return secret; }
    public String getAvatarFileName() { return avatarFileName; }
    public String getTenantCode() { return tenantCode; }
    public String getExtensionsPWChecksum() { return extensionsPWChecksum; }
    public int getTcpPort() { return tcpPort; }
    public int getTlsPort() { return tlsPort; }
    public boolean isTlsEnabled() { return tlsEnabled; }
    public String getCallerIdListNumber() { return callerIdListNumber; }
    public String getPbxCountryPrefix() { return pbxCountryPrefix; }
    public String getCountryCode() { return countryCode; }
    public String getPhoneNumber() { return phoneNumber; }
    public String getPublicKey() { return publicKey; }
    public String getPrivateKey() { return privateKey; }

    public Profile setEmail(String email) { this.email = email; return this; }
    public Profile setPassword(String password) { this.password = password; return this; }
    public Profile setServerAddress(String serverAddress) { this.serverAddress = serverAddress; return this; }
    public Profile setServerPort(int serverPort) { this.serverPort = serverPort; return this; }
    public Profile setExtension(String extension) { this.extension = extension; return this; }
    public Profile setSecret(String secret) { this.secret = secret; return this; }
    public Profile setName(String name) { this.name = name; return this; }
    public Profile setDepartments(String departments) { this.departments = departments; return this; }
    public Profile setAvatarFileName(String avatarFileName) { this.avatarFileName = avatarFileName; return this; }
    public Profile setPBXVersion(String pbxVersion) { this.pbxVersion = pbxVersion; return this; }
    public Profile setProtocolVersion(String protocolVersion) { this.protocolVersion = protocolVersion; return this; }
    public Profile setPwProxyApiVersion(String version) { this.pwProxyApiVersion = version; return this; }
    public Profile setTenantCode(String tenantCode) { this.tenantCode = tenantCode; return this; }
    public Profile setLicense(String license) { this.license = license; return this; }
    public Profile setExtensionsPWChecksum(String checksum) { this.extensionsPWChecksum = checksum; return this; }
    public Profile setSipProxy(String sipProxy) { this.sipProxy = sipProxy; return this; }
    public Profile setSipPort(int sipPort) { this.sipPort = sipPort; return this; }
    public Profile setTcpPort(int tcpPort) { this.tcpPort = tcpPort; return this; }
    public Profile setTlsPort(int tlsPort) { this.tlsPort = tlsPort; return this; }
    public Profile setTlsEnabled(boolean tlsEnabled) { this.tlsEnabled = tlsEnabled; return this; }
    public Profile setVoicemailNumber(String number) { this.voicemailNumber = number; return this; }
    public Profile setVoicemailTransferNumber(String number) { this.voicemailTransferNumber = number; return this; }
    public Profile setCallerIdListNumber(String number) { this.callerIdListNumber = number; return this; }
    public Profile setCallMonitorNumber(String number) { this.callMonitorNumber = number; return this; }
    public Profile setCallForwardingOnNumber(String number) { this.callForwardingOnNumber = number; return this; }
    public Profile setCallForwardingOffNumber(String number) { this.callForwardingOffNumber = number; return this; }
    public Profile setJabberId(String jabberId) { this.jabberId = jabberId; return this; }
    public Profile setInternational(String international) { this.international = international; return this; }
    public Profile setPbxCountryPrefix(String prefix) { this.pbxCountryPrefix = prefix; return this; }
    public Profile setCountryCode(String countryCode) { this.countryCode = countryCode; return this; }
    public Profile setPhoneNumber(String phoneNumber) { this.phoneNumber = phoneNumber; return this; }
    public Profile setFormattedPhoneNumber(String number) { this.formattedPhoneNumber = number; return this; }
    public Profile setPhoneNumbers(List<PhoneNumber> phoneNumbers) { this.phoneNumbers = phoneNumbers; return this; }
    public Profile setVoicemailCount(int voicemailCount) { this.voicemailCount = voicemailCount; return this; }

    /** The device key pair (Base64), made once by KeysHelper; the public key goes to the PBX. */
    public Profile setKeys(String publicKey, String privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
        return this;
    }
}
