package com.zenvavan.glocomgo.pw.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zenvavan.glocomgo.App;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * PBX configuration. Parsed from the "cmd_pbxware_config" reply, whose "options" object maps
 * option names to values (e.g. {"sip_port":"5060","glocom_sip_tls":"1"}), and also kept as JSON
 * in the default SharedPreferences ({@link #getInstance}, {@link #save}) together with the names of
 * the enabled enhanced services.
 */
public class PbxwareConfig {

    public static final String PREF_KEY = "PBXWARE_CONFIG";
    /** Enhanced service names that gate caller ID blocking and call forwarding. */
    public static final String SERVICE_CALLER_ID = "caller_id";
    public static final String SERVICE_CALL_FORWARDING = "call_forwarding";

    @SerializedName("options")
    private JsonObject options;
    @SerializedName("sip_config")
    private SipConfig sipConfig;
    @SerializedName("country_prefix")
    private String countryPrefix;
    @SerializedName("enabled_enhanced_services")
    private List<String> enabledEnhancedServices;

    private transient Map<String, String> optionMap = new HashMap<>();
    private transient SharedPreferences prefs;

    /**
     * Loads the stored config; an empty one when nothing is stored yet.
     */
    public static PbxwareConfig getInstance(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        PbxwareConfig config = new Gson().fromJson(prefs.getString(PREF_KEY, "{}"), PbxwareConfig.class);
        config.prefs = prefs;
        config.parseConfigOptions();
        return config;
    }

    /**
     * Stores this config. One parsed from the server keeps the stored enhanced services when it
     * has none of its own.
     */
    public void save() {
        if (prefs == null) {
            PbxwareConfig stored = getInstance(App.app);
            prefs = stored.prefs;
            if (enabledEnhancedServices == null) enabledEnhancedServices = stored.enabledEnhancedServices;
        }
        prefs.edit().putString(PREF_KEY, new Gson().toJson(this)).apply();
    }

    /**
     * Fills the option map from the raw options; each primitive value becomes its string form.
     */
    public void parseConfigOptions() {
        optionMap.clear();
        if (options == null) return;
        for (Map.Entry<String, JsonElement> entry : options.entrySet()) {
            if (entry.getValue().isJsonPrimitive()) optionMap.put(entry.getKey(), entry.getValue().getAsString());
        }
    }

    /**
     * The option value, or "" when the option is missing.
     */
    public String getOptionValue(String key) {
        String value = optionMap.get(key);
        return value == null ? "" : value;
    }

    /** May be null: the proxy and ports then come from the options. */
    public SipConfig getSipConfig() {
        return sipConfig;
    }

    public String getCountryPrefix() {
        return countryPrefix;
    }

    public PbxwareConfig setEnabledEnhancedServices(List<String> enabledEnhancedServices) {
        this.enabledEnhancedServices = enabledEnhancedServices;
        return this;
    }

    private boolean isServiceEnabled(String name) {
        return enabledEnhancedServices != null && enabledEnhancedServices.contains(name);
    }

    public boolean canBlockCallerId() {
        return isServiceEnabled(SERVICE_CALLER_ID);
    }

    public boolean canForwardCalls() {
        return isServiceEnabled(SERVICE_CALL_FORWARDING);
    }

    public static class SipConfig {

        @SerializedName("server")
        private String server;
        @SerializedName("tcp_port")
        private int tcpPort;
        @SerializedName("tls_port")
        private int tlsPort;

        public String getServer() {
            return server;
        }

        public int getTcpPort() {
            return tcpPort;
        }

        public int getTlsPort() {
            return tlsPort;
        }
    }
}
