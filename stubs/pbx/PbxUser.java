/*
 * Stand-in for the PBX server (see PbxServer): one user of the stand-in PBX, i.e. an extension with
 * its login, settings, mobile phones and voicemail box. Fields are public so runs and tests can set
 * them directly (change them through PbxServer's hooks when events should follow).
 */
package pbx;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PbxUser {

    /** Login e-mail; null for an extension that cannot sign in. */
    public String email;
    public String password;
    public String extension;
    public String name;
    /** SIP digest password handed out on auth. */
    public String secret;
    public String tenantCode = "";
    public List<String> departments = new ArrayList<>();
    /** 0 hides the extension from the other users' lists. */
    public int showInApp = 1;
    /** Extension state (BLF hint): 0 idle, 1 in use, 4 unavailable, 8 ringing, 16 on hold. */
    public int hint;
    public String avatarFileName = "";
    public boolean dnd;
    public boolean cfEnabled;
    public String cfNumber = "";
    public boolean cidBlocked;
    /** Caller ID blocked for the next call only (cmd_block_callerid block=2). */
    public boolean cidBlockNext;
    /** Mobile phones, one {number: label} map each, in order. */
    public List<Map<String, String>> phones = new ArrayList<>();
    public final List<Voicemail> newVm = new ArrayList<>();
    public final List<Voicemail> oldVm = new ArrayList<>();

    public PbxUser(String email, String password, String extension, String name, String... departments) {
        this.email = email;
        this.password = password;
        this.extension = extension;
        this.name = name;
        this.secret = "sip-" + extension + "-secret";
        this.departments.addAll(Arrays.asList(departments));
    }

    public PbxUser addPhone(String number, String label) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put(number, label);
        phones.add(m);
        return this;
    }

    /** The entry of the extensions list. */
    JsonObject toJson() {
        String defaultPhone = phones.isEmpty() ? "" : phones.get(0).keySet().iterator().next();
        return PbxServer.json("extension", extension, "name", name,
                "avatar_file_name", avatarFileName, "departments", departments,
                "default_phone_number", defaultPhone, "show_in_app", showInApp);
    }

    /** Voicemail folder by the names the app uses ("new"/"old") or its DB numbers (0/1). */
    List<Voicemail> folder(String name) {
        return "old".equalsIgnoreCase(name) || "1".equals(name) ? oldVm : newVm;
    }

    /** One voicemail message with its audio bytes. */
    public static class Voicemail {
        public String callerId;
        public int duration;
        public String fileName;
        /** Seconds since the epoch. */
        public long timestamp;
        public byte[] audio;

        public Voicemail(String callerId, int duration, String fileName, long timestamp, byte[] audio) {
            this.callerId = callerId;
            this.duration = duration;
            this.fileName = fileName;
            this.timestamp = timestamp;
            this.audio = audio;
        }

        /** Keys fixed by the app's Voicemail model. */
        JsonObject toJson() {
            return PbxServer.json("callerid", callerId, "duration", duration, "file_name", fileName,
                    "timestamp", timestamp);
        }
    }
}
