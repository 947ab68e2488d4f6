/*
 * Stand-in for the PBX server (the "PW" proxy the app keeps a session with), which cannot be had
 * here. It speaks the protocol that pw/PwConnection expects, from the server's side:
 * plain TCP, the line "STARTTLS" answered "ok", then TLS with its own certificate for "localhost";
 * one JSON object per line both ways; responses {"type":"response","action":..} without "actionid"
 * (so the client matches them by action name); events {"type":"event","event":..}
 * only after the init batch's "end". It keeps its own state (users/extensions, voicemail with
 * audio, DND, forwarding, caller ID, mobile phones, conferences, calls, push tokens) and answers
 * every command from it, pushing the events a change causes. Beside it: PbxDns (SRV) and PbxHttp
 * (REST). Public methods below are test hooks for runs and tests.
 *
 * Certificate (made once; files committed beside this class; password PASSWORD):
 *   keytool -genkeypair -alias pbx -keyalg RSA -keysize 2048 -validity 36500 -dname CN=localhost \
 *       -ext SAN=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore server.p12 \
 *       -storepass pbxstand -keypass pbxstand
 *   keytool -exportcert -alias pbx -keystore server.p12 -storepass pbxstand -file pbx.cer
 *   keytool -importcert -noprompt -alias pbx -file pbx.cer -storetype PKCS12 -keystore trust.p12 \
 *       -storepass pbxstand
 *
 * Run (from the project root): java -cp <compiled stubs/pbx + gson + dnsjava> pbx.PbxServer
 *       [tlsPort dnsPort httpPort]   (defaults 9443 10053 9080; 0 = ephemeral)
 * Point the app at it: -Ddns.server=127.0.0.1:<dnsPort> -Djavax.net.ssl.trustStore=stubs/pbx/trust.p12
 *   -Djavax.net.ssl.trustStorePassword=pbxstand -Dapi.base.url=http://127.0.0.1:<httpPort>/ (api.Api's setting)
 * Sign in with e.g. alice@pbx.test / alice123 (users below).
 */
package pbx;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * start() opens a loopback listener whose accept thread gives each socket its own daemon thread.
 * serve() reads the plain STARTTLS line, upgrades the socket to TLS and passes each JSON line to
 * handle(). Every action other than auth gets a 401 failure until auth has set the session's user.
 * Requests are answered under the server's lock from shared maps of users, conferences, calls and
 * tokens. Events that a change causes are queued by emit() and delivered by flush() only after the
 * response is sent, and only to sessions that finished init and have events on. An init request is
 * answered as one begin…end batch under the connection's lock, which marks the session ready. The
 * test hooks that change calls, hints or voicemail flush their events the same way, while
 * pushEvent and requestLogout deliver at once.
 */
public class PbxServer {

    public static final String PASSWORD = "pbxstand";
    public static final String KEYSTORE = "stubs/pbx/server.p12";
    public static final String TRUSTSTORE = "stubs/pbx/trust.p12";
    public static final String HOST = "localhost";
    public static final String DOMAIN = "pbx.test";
    public static final String PBXWARE_VERSION = "7.2.0";
    public static final String LICENSE = "STANDIN-LICENSE-0001";
    public static final String LOGOUT_EVENT = "event_logout_request";
    /** Participant / async request states: 5 is the one the app treats as failed. */
    public static final int ST_CALLING = 1, ST_RINGING = 2, ST_CONNECTED = 3, ST_FAILED = 5;

    static final Gson GSON = new Gson();
    public static boolean verbose = true;

    private final Map<String, PbxUser> users = new LinkedHashMap<>();
    private final Map<String, Conf> confs = new LinkedHashMap<>();
    private final Map<String, Call> calls = new LinkedHashMap<>();
    private final Map<String, Token> tokens = new LinkedHashMap<>();
    private final Set<String> unreachable = new HashSet<>(Arrays.asList("999"));
    private final List<Conn> conns = new CopyOnWriteArrayList<>();
    private final List<JsonObject> received = new CopyOnWriteArrayList<>();
    private List<Object[]> pending = new ArrayList<>();
    private int loginErrorCode;
    private String loginErrorMessage;
    private int seq = 1000;

    private ServerSocket serverSocket;
    private SSLContext ssl;

    /** A conference bridge: a static meet-me room or a dynamic conference. */
    public static class Conf {
        public String uid, number, name;
        public int dynamic;
        public final List<Part> participants = new ArrayList<>();

        JsonObject toJson() {
            JsonArray parts = new JsonArray();
            for (Part p : participants) parts.add(p.toJson());
            return json("uid", uid, "number", number, "name", name, "dynamic_conf", dynamic, "participants", parts);
        }
    }

    /** A conference participant. Its uid is its cid, so the app's cid lookups of mute/talk work. */
    public static class Part {
        public String cid, cidName, statusText = "Connected";
        public int status = ST_CONNECTED;
        public boolean muted, talking;

        JsonObject toJson() {
            return json("uid", cid, "cid", cid, "cid_name", cidName, "status", status,
                    "status_text", statusText, "muted", muted, "talking", talking);
        }
    }

    /** A call of one extension. */
    public static class Call {
        public String uid, extension, number, sipCallId, conferenceId, connectedName, connectedNumber;
        public int state = ST_RINGING, callType, callRecord;

        JsonObject toJson() {
            return json("uid", uid, "extension", extension, "number", number, "sip_call_id", sipCallId,
                    "conference_id", conferenceId, "connected_name", connectedName,
                    "connected_number", connectedNumber, "state", state, "call_type", callType,
                    "call_record", callRecord);
        }
    }

    /** A registered push token with the public key the device uploaded. */
    public static class Token {
        public String token, extension, publicKey;
        public int checkins;
        public boolean stopped;
    }

    /** One TLS session with the app. */
    static class Conn {
        final SSLSocket socket;
        final OutputStream out;
        volatile PbxUser user;
        volatile boolean ready;
        volatile boolean events = true;

        Conn(SSLSocket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        synchronized void send(JsonObject o) {
            try {
                out.write((o.toString() + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                log("> " + o);
            } catch (IOException e) {
                log("write failed: " + e);
            }
        }
    }

    public PbxServer() {
        for (PbxUser u : Arrays.asList(
                new PbxUser("alice@" + DOMAIN, "alice123", "101", "Alice Smith", "Sales").addPhone("+15550101", "Mobile"),
                new PbxUser("bob@" + DOMAIN, "bob123", "102", "Bob Jones", "Support"),
                new PbxUser("carol@" + DOMAIN, "carol123", "103", "Carol White", "Sales", "Support"),
                hidden(new PbxUser(null, null, "104", "Fax Line")))) {
            users.put(u.extension, u);
        }
        addRoom("8000", "Sales room");
        addRoom("8001", "Support room");
        long now = System.currentTimeMillis() / 1000;
        PbxUser alice = users.get("101");
        alice.newVm.add(new PbxUser.Voicemail("Bob Jones <102>", 3, "msg0001.wav", now - 3600, wav(3)));
        alice.oldVm.add(new PbxUser.Voicemail("Carol White <103>", 2, "msg0000.wav", now - 86400, wav(2)));
    }

    private static PbxUser hidden(PbxUser u) {
        u.showInApp = 0;
        return u;
    }

    // ---- lifecycle ---------------------------------------------------------------------------

    /** Starts the STARTTLS listener on 127.0.0.1:port (0 = ephemeral). */
    public synchronized PbxServer start(int port) throws Exception {
        ssl = serverContext();
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::acceptLoop, "pbx-accept");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() {
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException ignored) {
        }
        dropConnections();
    }

    /**
     * The server context: the default "TLS" SSLContext (Conscrypt inside a Robolectric JVM, JSSE in
     * a plain one) with a KeyManagerFactory of the default algorithm over server.p12.
     */
    static SSLContext serverContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("pbx.keystore", KEYSTORE))) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket s = serverSocket.accept();
                Thread t = new Thread(() -> serve(s), "pbx-conn-" + s.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!serverSocket.isClosed()) log("accept: " + e);
            }
        }
    }

    private void serve(Socket plain) {
        Conn c = null;
        try {
            // No greeting: the client speaks first, and only "ok" may answer its STARTTLS line.
            String first = readPlainLine(plain.getInputStream());
            if (first == null || !first.trim().equalsIgnoreCase("STARTTLS")) {
                log("no STARTTLS, closing: " + first);
                plain.close();
                return;
            }
            plain.getOutputStream().write("ok\n".getBytes(StandardCharsets.UTF_8));
            plain.getOutputStream().flush();
            SSLSocket s = (SSLSocket) ssl.getSocketFactory().createSocket(plain, HOST, plain.getPort(), true);
            s.setUseClientMode(false);
            // A client with a live session may open a STARTTLS socket and abandon it.
            s.setSoTimeout(30000);
            s.startHandshake();
            s.setSoTimeout(0);
            c = new Conn(s);
            conns.add(c);
            log("TLS session " + s.getSession().getProtocol() + " " + s.getSession().getCipherSuite());
            BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = r.readLine()) != null) {
                if (line.trim().isEmpty()) continue;
                JsonObject req;
                try {
                    req = JsonParser.parseString(line).getAsJsonObject();
                } catch (RuntimeException e) {
                    log("not a JSON object: " + line);
                    continue;
                }
                handle(c, req);
            }
        } catch (IOException e) {
            log("connection ended: " + e);
        } finally {
            if (c != null) conns.remove(c);
            try {
                plain.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Reads the STARTTLS line byte by byte, so nothing of the TLS handshake is read ahead. */
    private static String readPlainLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int ch;
        while ((ch = in.read()) != -1 && ch != '\n') {
            if (ch != '\r') b.write(ch);
            if (b.size() > 256) break;
        }
        return ch == -1 && b.size() == 0 ? null : b.toString("UTF-8");
    }

    // ---- dispatch ----------------------------------------------------------------------------

    private void handle(Conn c, JsonObject req) {
        log("< " + (req.toString().contains("\"password\"") ? "{auth ...}" : req));
        received.add(req);
        String action = str(req, "action");
        if (action.equals("ping")) return;
        if (action.equals("init") && c.user != null) {
            List<JsonObject> items = new ArrayList<>();
            synchronized (this) {
                for (JsonElement e : req.getAsJsonArray("actions")) items.add(answer(c, e.getAsJsonObject()));
            }
            // Nothing may come between begin and end: hold the connection's lock.
            synchronized (c) {
                c.send(json("type", "response", "action", "init", "state", "begin"));
                for (JsonObject o : items) c.send(o);
                c.send(json("type", "response", "action", "init", "state", "end", "successful", true));
                c.ready = true;
            }
            return;
        }
        JsonObject resp;
        synchronized (this) {
            resp = answer(c, req);
        }
        c.send(resp);
        flush();
    }

    /** Answers one request from the state; events it causes are queued and sent after it. */
    private JsonObject answer(Conn c, JsonObject req) {
        String a = str(req, "action");
        if (a.equals("auth")) return auth(c, req);
        PbxUser u = c.user;
        if (u == null) return fail(a, 401, "Not signed in");
        switch (a) {
            case "extensions": {
                JsonArray list = new JsonArray();
                for (PbxUser x : users.values()) list.add(x.toJson());
                String sum = sha1(list.toString().getBytes(StandardCharsets.UTF_8));
                return sum.equals(str(req, "checksum"))
                        ? ok(a, "checksum_result", 1, "checksum", sum)
                        : ok(a, "checksum_result", 0, "checksum", sum, "extensions", list);
            }
            case "cmd_meetme_list":
                return ok(a, "conferences", confList(true));
            case "cmd_vm_list":
                return vmList(u);
            case "sys_info":
                return ok(a, "api_version", 5, "license", LICENSE, "pbxware_version", PBXWARE_VERSION);
            case "cmd_sys_features":
                return ok(a, "features", Arrays.asList("conference", "voicemail", "callback", "presence"));
            case "cmd_pbxware_config":
                return config(u);
            case "cmd_hints":
                return ok(a, "hints", hints());
            case "cmd_get_dashboard_data":
                return ok(a, "dnd_enabled", u.dnd ? "1" : "0", "call_forwarding_enabled", u.cfEnabled,
                        "caller_id_blocked", u.cidBlocked, "new_messages", u.newVm.size(),
                        "old_messages", u.oldVm.size());
            case "cmd_get_enhanced_services":
                return ok(a, "enabled", Arrays.asList("caller_id", "call_forwarding"));
            case "cmd_calls":
                return ok(a, "calls", callList(u), "conferences", confList(false));
            case "cmd_pns_checkin": {
                Token t = tokens.get(str(req, "token"));
                if (t != null) t.checkins++;
                return ok(a);
            }
            case "cmd_register_token": {
                // A token registered again (every init) keeps its record, check-ins included.
                Token t = tokens.getOrDefault(str(req, "token"), new Token());
                t.token = str(req, "token");
                t.extension = u.extension;
                t.publicKey = str(req, "public_key");
                tokens.put(t.token, t);
                return ok(a);
            }
            case "cmd_update_token": {
                Token t = tokens.remove(str(req, "old_token"));
                if (t == null) return fail(a, 404, "Unknown token");
                t.token = str(req, "new_token");
                tokens.put(t.token, t);
                return ok(a);
            }
            case "cmd_pns_delete_token":
                tokens.remove(str(req, "token"));
                return ok(a);
            case "cmd_stop_notifications": {
                Token t = tokens.get(str(req, "token"));
                if (t != null) t.stopped = true;
                return ok(a);
            }
            case "cmd_set_avatar": {
                byte[] img = Base64.getMimeDecoder().decode(str(req, "data"));
                if (img.length == 0) return fail(a, 400, "No image data");
                u.avatarFileName = u.extension + "_" + sha1(img).substring(0, 12) + "." + str(req, "format");
                // Only the owner, or everybody when the extension is visible.
                emit(u.showInApp != 0 ? null : u.extension, event("event_avatar_changed",
                        "from_extension", u.extension, "new_avatar", u.avatarFileName));
                return ok(a);
            }
            case "cmd_get_mobile_phones":
                return ok(a, "phones", u.phones);
            case "cmd_set_mobile_phones": {
                for (JsonElement e : req.getAsJsonArray("phones")) {
                    for (String n : e.getAsJsonObject().keySet()) {
                        if (!n.matches("\\+?[0-9]{3,}")) return fail(a, 400, "Invalid phone number " + n);
                    }
                }
                u.phones.clear();
                for (JsonElement e : req.getAsJsonArray("phones")) {
                    for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) {
                        u.addPhone(m.getKey(), m.getValue().getAsString());
                    }
                }
                return ok(a, "phones", u.phones);
            }
            case "cmd_start_stop_events":
                c.events = num(req, "start") == 1;
                return ok(a);
            case "cmd_block_callerid": {
                int block = num(req, "block");
                if (block == 2) {
                    u.cidBlockNext = true;
                } else {
                    u.cidBlocked = block == 1;
                    emit(u.extension, event("event_block_callerid", "extension", u.extension, "blocked", u.cidBlocked));
                }
                return ok(a);
            }
            case "cmd_call_forwarding":
                u.cfEnabled = num(req, "on") == 1;
                if (req.has("cf_number")) u.cfNumber = str(req, "cf_number");
                emit(u.extension, event("event_call_forwarding", "extension", u.extension, "enabled", u.cfEnabled));
                return ok(a);
            case "cmd_dnd":
                u.dnd = num(req, "dnd") == 1;
                emit(u.extension, event("event_dnd", "extension", u.extension, "dnd_on", u.dnd));
                return ok(a);
            case "cmd_get_block_callerid_status":
                return ok(a, "blocked", u.cidBlocked);
            case "cmd_get_call_forwarding_status":
                return ok(a, "enabled", u.cfEnabled,
                        "numbers", u.cfNumber.isEmpty() ? new ArrayList<String>() : Arrays.asList(u.cfNumber));
            case "cmd_get_callerid_numbers":
                return ok(a, "numbers", Arrays.asList(u.extension, "+15550100"));
            case "cmd_vm_get_file": {
                String folder = str(req, "folder");
                PbxUser.Voicemail vm = findVm(u.folder(folder), str(req, "file"));
                if (vm == null) return fail(a, 404, "No such voicemail");
                return ok(a, "content", Base64.getEncoder().encodeToString(vm.audio), "file_name", vm.fileName,
                        "folder", u.folder(folder) == u.newVm ? "new" : "old");
            }
            case "cmd_vm_move_to_folder":
            case "cmd_vm_delete": {
                List<PbxUser.Voicemail> from = u.folder(str(req, "from_folder"));
                List<PbxUser.Voicemail> to = a.equals("cmd_vm_delete") ? null : u.folder(str(req, "to_folder"));
                int done = 0;
                for (JsonElement f : req.getAsJsonArray("files")) {
                    PbxUser.Voicemail vm = findVm(from, f.getAsString());
                    if (vm == null || from == to) continue;
                    from.remove(vm);
                    if (to != null) to.add(vm);
                    done++;
                }
                if (done == 0 && req.getAsJsonArray("files").size() > 0) return fail(a, 404, "No such voicemail");
                emitMwi(u);
                return ok(a);
            }
            case "call": {
                String from = str(req, "from_number");
                if (from.isEmpty()) return fail(a, 400, "No callback number");
                emit(u.extension, asyncStatus("call", 0, "", str(req, "number"), ST_CALLING, "Calling " + from));
                Call call = newCall(u.extension, str(req, "number"), null);
                call.callType = 1;
                call.connectedNumber = from;
                emit(u.extension, callUpdated(call));
                return ok(a);
            }
            case "start_conf":
                return startConf(u, req);
            case "add_into_call":
                return addIntoCall(u, req);
            case "kick":
            case "mute": {
                Conf conf = confs.get(str(req, "bridge_uid"));
                Part p = conf == null ? null : part(conf, str(req, "participant_uid"));
                if (p == null) return fail(a, 404, "No such participant");
                if (a.equals("mute")) {
                    p.muted = num(req, "mute") == 1;
                    emit(null, partEvent("event_conf_mute", conf, p));
                } else {
                    leave(conf, p);
                }
                return ok(a);
            }
            case "hangup": {
                Call call = calls.get(str(req, "call_id"));
                if (call == null) return fail(a, 404, "No such call");
                endCall(call);
                return ok(a);
            }
            case "switch_device": {
                Call call = calls.get(str(req, "call_id"));
                if (call == null) return fail(a, 404, "No such call");
                call.state = ST_CONNECTED;
                emit(call.extension, callUpdated(call));
                return ok(a);
            }
            default:
                return fail(a, 400, "Unsupported action " + a);
        }
    }

    private JsonObject auth(Conn c, JsonObject req) {
        if (loginErrorCode != 0) return fail("auth", loginErrorCode, loginErrorMessage);
        PbxUser u = null;
        for (PbxUser x : users.values()) {
            if (x.email != null && x.email.equalsIgnoreCase(str(req, "email"))) u = x;
        }
        if (u == null || !u.password.equals(str(req, "password"))) {
            return fail("auth", 110, "Wrong e-mail or password");
        }
        c.user = u;
        c.ready = false;
        c.events = true;
        return ok("auth", "extension", u.extension, "secret", u.secret, "pbxware_version", PBXWARE_VERSION,
                "protocol_version", 5, "tenant_code", u.tenantCode);
    }

    private JsonObject config(PbxUser u) {
        Map<String, String> o = new LinkedHashMap<>();
        o.put("glocom_sip_proxy", HOST);
        o.put("sip_port", "5060");
        o.put("cmd_voicemail", "123");
        o.put("cmd_vm_transfer", "125");
        o.put("cmd_monitoring", "199");
        o.put("cmd_cidlist", "65");
        o.put("cmd_cf", "71");
        o.put("cmd_cf_off", "72");
        o.put("jabberid", u.extension + "@" + DOMAIN);
        o.put("international", "011");
        o.put("glocom_sip_tls", "0");
        return ok("cmd_pbxware_config", "options", o,
                "sip_config", json("server", HOST, "tcp_port", 5060, "tls_port", 5061), "country_prefix", "1");
    }

    private JsonObject vmList(PbxUser u) {
        JsonArray n = new JsonArray(), o = new JsonArray();
        for (PbxUser.Voicemail v : u.newVm) n.add(v.toJson());
        for (PbxUser.Voicemail v : u.oldVm) o.add(v.toJson());
        return ok("cmd_vm_list", "new_vm", n, "old", o);
    }

    private JsonArray hints() {
        JsonArray list = new JsonArray();
        for (PbxUser x : users.values()) list.add(json("extension", x.extension, "hint", x.hint));
        return list;
    }

    private JsonArray callList(PbxUser u) {
        JsonArray list = new JsonArray();
        for (Call call : calls.values()) if (call.extension.equals(u.extension)) list.add(call.toJson());
        return list;
    }

    /** Static rooms (meet-me list) or every room and active dynamic conference (cmd_calls). */
    private JsonArray confList(boolean roomsOnly) {
        JsonArray list = new JsonArray();
        for (Conf c : confs.values()) if (!roomsOnly || c.dynamic == 0) list.add(c.toJson());
        return list;
    }

    // ---- conferences and calls ----------------------------------------------------------------

    /** start_conf: start (ACTION_START_CONFERENCE) or join (ACTION_JOIN_CONFERENCE) a bridge. */
    private JsonObject startConf(PbxUser u, JsonObject req) {
        String number = str(req, "number");
        boolean dynamic = num(req, "dynamic-meetme") == 1 || number.isEmpty();
        Conf conf = confs.get(str(req, "join-dynamic-meetme-id"));
        if (conf == null) conf = confByNumber(number);
        if (conf == null && dynamic && !"ACTION_JOIN_CONFERENCE".equals(str(req, "actionid"))) {
            conf = newDynamicConf(number.isEmpty() ? String.valueOf(System.currentTimeMillis()) : number);
        }
        if (conf == null) return fail("start_conf", 404, "No such conference");
        if (conf.participants.isEmpty()) emit(null, confStarted(conf));
        String own = req.has("from_number") ? str(req, "from_number") : u.extension;
        join(conf, own, u.name);
        for (JsonElement n : arr(req, "numbers")) dialInto(conf, n.getAsString(), "start_conf", 1);
        return ok("start_conf", "conference_number", conf.number, "uid", conf.uid);
    }

    /** add_into_call: turns the call into a dynamic conference and dials the numbers into it. */
    private JsonObject addIntoCall(PbxUser u, JsonObject req) {
        Call call = calls.get(str(req, "call_id"));
        if (call == null) return fail("add_into_call", 404, "No such call");
        Conf conf = call.conferenceId == null ? null : confs.get(call.conferenceId);
        if (conf == null) {
            conf = newDynamicConf(null);
            emit(null, confStarted(conf));
            join(conf, u.extension, u.name);
            PbxUser far = users.get(call.number);
            join(conf, call.number, far == null ? call.number : far.name);
            call.conferenceId = conf.uid;
            call.state = ST_CONNECTED;
            emit(call.extension, callUpdated(call));
        }
        for (JsonElement n : arr(req, "numbers")) dialInto(conf, n.getAsString(), "add_into_call", 0);
        return ok("add_into_call", "conference_number", conf.number);
    }

    /** A new dynamic conference; number null: 9000 + its uid's last three digits. */
    private Conf newDynamicConf(String number) {
        Conf conf = new Conf();
        conf.uid = "conf-" + (++seq);
        conf.number = number != null ? number : String.valueOf(9000 + seq % 1000);
        conf.name = "Conference " + conf.number;
        conf.dynamic = 1;
        confs.put(conf.uid, conf);
        return conf;
    }

    /** Rings a number into a conference: async status "ringing", then joined or failed (5). */
    private void dialInto(Conf conf, String number, String action, int requestType) {
        emit(null, asyncStatus(action, requestType, conf.number, number, ST_RINGING, "Ringing"));
        if (unreachable.contains(number)) {
            emit(null, asyncStatus(action, requestType, conf.number, number, ST_FAILED, "Number unreachable"));
            return;
        }
        emit(null, asyncStatus(action, requestType, conf.number, number, ST_CONNECTED, "Connected"));
        PbxUser x = users.get(number);
        join(conf, number, x == null ? number : x.name);
    }

    private void join(Conf conf, String cid, String name) {
        Part p = part(conf, cid);
        if (p != null) return;
        p = new Part();
        p.cid = cid;
        p.cidName = name;
        conf.participants.add(p);
        emit(null, partEvent("event_conf_join", conf, p));
    }

    private void leave(Conf conf, Part p) {
        conf.participants.remove(p);
        emit(null, partEvent("event_conf_leave", conf, p));
        if (conf.participants.isEmpty()) {
            emit(null, event("event_conf_finished", "uid", conf.uid, "number", conf.number));
            if (conf.dynamic == 1) confs.remove(conf.uid);
        }
    }

    private Conf confByNumber(String number) {
        for (Conf c : confs.values()) if (c.number.equals(number)) return c;
        return null;
    }

    private static Part part(Conf conf, String cid) {
        for (Part p : conf.participants) if (p.cid.equals(cid)) return p;
        return null;
    }

    private Call newCall(String ext, String number, String sipCallId) {
        Call call = new Call();
        call.uid = "call-" + (++seq);
        call.extension = ext;
        call.number = number;
        call.sipCallId = sipCallId;
        calls.put(call.uid, call);
        emit(ext, event("event_call_started", "uid", call.uid, "sip_call_id", sipCallId, "call", call.toJson()));
        setHintLocked(ext, 1);
        return call;
    }

    private void endCall(Call call) {
        calls.remove(call.uid);
        call.state = 0;
        emit(call.extension, event("event_call_finished", "uid", call.uid, "call", call.toJson()));
        boolean more = false;
        for (Call x : calls.values()) more |= x.extension.equals(call.extension);
        if (!more) setHintLocked(call.extension, 0);
    }

    private void setHintLocked(String ext, int hint) {
        PbxUser x = users.get(ext);
        if (x == null || x.hint == hint) return;
        x.hint = hint;
        emit(null, event("extension_hint", "extension", ext, "hint", hint));
    }

    private static JsonObject callUpdated(Call call) {
        return event("event_call_updated", "uid", call.uid, "number", call.number, "state", call.state,
                "call_record", call.callRecord, "call_type", call.callType, "sip_call_id", call.sipCallId,
                "conf_id", call.conferenceId, "connected_name", call.connectedName,
                "connected_num", call.connectedNumber);
    }

    private static JsonObject confStarted(Conf conf) {
        return event("event_conf_started", "uid", conf.uid, "number", conf.number, "name", conf.name,
                "dynamic_conf", conf.dynamic);
    }

    private static JsonObject partEvent(String name, Conf conf, Part p) {
        return event(name, "uid", conf.uid, "participant_uid", p.cid, "cid", p.cid, "cid_name", p.cidName,
                "muted", p.muted, "talking", p.talking, "status", p.status, "status_text", p.statusText);
    }

    private static JsonObject asyncStatus(String action, int requestType, String confNumber, String number,
                                          int state, String text) {
        return event("event_async_req_status", "action", action, "request_type", requestType,
                "conference_number", confNumber, "number", number, "state", state, "state_text", text);
    }

    private void emitMwi(PbxUser u) {
        emit(u.extension, event("event_voicemail_message_waiting", "extension", u.extension,
                "new_messages", u.newVm.size(), "old_messages", u.oldVm.size()));
    }

    private static PbxUser.Voicemail findVm(List<PbxUser.Voicemail> folder, String file) {
        for (PbxUser.Voicemail v : folder) if (v.fileName.equals(file)) return v;
        return null;
    }

    // ---- events -------------------------------------------------------------------------------

    /** Queues an event for one extension's sessions (null = every session); sent by flush(). */
    private void emit(String ext, JsonObject ev) {
        pending.add(new Object[]{ext, ev});
    }

    private void flush() {
        List<Object[]> out;
        synchronized (this) {
            out = pending;
            pending = new ArrayList<>();
        }
        for (Object[] e : out) deliver((String) e[0], (JsonObject) e[1]);
    }

    /** Sends to the ready sessions (init done, events switched on) of ext, or all when null. */
    private void deliver(String ext, JsonObject ev) {
        for (Conn c : conns) {
            PbxUser u = c.user;
            if (u != null && c.ready && c.events && (ext == null || ext.equals(u.extension))) c.send(ev);
        }
    }

    // ---- test hooks ---------------------------------------------------------------------------

    public synchronized PbxUser getUser(String extension) {
        return users.get(extension);
    }

    /** Makes every login fail with this code and message (102, 103, 110...); 0 lets logins in. */
    public synchronized void refuseLogins(int code, String message) {
        loginErrorCode = code;
        loginErrorMessage = message;
    }

    /** Adds a new voicemail for ext (audio: a silent WAV of the duration) and pushes MWI. */
    public String addVoicemail(String ext, String callerId, int duration) {
        String name;
        synchronized (this) {
            PbxUser u = users.get(ext);
            name = "msg" + (++seq) + ".wav";
            u.newVm.add(new PbxUser.Voicemail(callerId, duration, name, System.currentTimeMillis() / 1000, wav(duration)));
            emitMwi(u);
        }
        flush();
        return name;
    }

    /** Pushes a raw event ("type":"event" added) to ext's ready sessions, or all when ext is null. */
    public void pushEvent(String ext, JsonObject event) {
        JsonObject ev = event.deepCopy();
        ev.addProperty("type", "event");
        deliver(ext, ev);
    }

    /** Asks ext's sessions to log out (PwEvents.LogoutRequest on the app side). */
    public void requestLogout(String ext) {
        deliver(ext, event(LOGOUT_EVENT, "extension", ext));
    }

    /** Closes every session's socket; the app reconnects after 3 s. */
    public void dropConnections() {
        for (Conn c : conns) {
            try {
                c.socket.close();
            } catch (IOException ignored) {
            }
        }
        conns.clear();
    }

    /** Starts a call for ext (event_call_started); returns its uid. */
    public String startCall(String ext, String number, String sipCallId) {
        String uid;
        synchronized (this) {
            uid = newCall(ext, number, sipCallId).uid;
        }
        flush();
        return uid;
    }

    /** Answers a call: event_call_connected and event_call_updated (state 3). */
    public void connectCall(String uid) {
        synchronized (this) {
            Call call = calls.get(uid);
            call.state = ST_CONNECTED;
            emit(call.extension, event("event_call_connected", "uid", uid, "call", call.toJson()));
            emit(call.extension, callUpdated(call));
        }
        flush();
    }

    /** Ends a call: event_call_finished. */
    public void finishCall(String uid) {
        synchronized (this) {
            endCall(calls.get(uid));
        }
        flush();
    }

    /** Sets an extension's hint and pushes extension_hint. */
    public void setHint(String ext, int hint) {
        synchronized (this) {
            setHintLocked(ext, hint);
        }
        flush();
    }

    /** Numbers that fail (status 5) when dialled into a conference; "999" by default. */
    public synchronized void setUnreachable(String... numbers) {
        unreachable.clear();
        unreachable.addAll(Arrays.asList(numbers));
    }

    /** The push data map {key, data} for ext's latest registered token, or null if it has none. */
    public synchronized Map<String, String> pushPayload(String ext, String what, String from) {
        Token last = null;
        for (Token t : tokens.values()) if (t.extension.equals(ext) && !t.stopped) last = t;
        return last == null ? null : PbxPush.encrypt(last.publicKey, json("what", what, "from", from).toString());
    }

    /** Every request received so far (auth included), or those with this action when non-null. */
    public List<JsonObject> commands(String action) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : received) if (action == null || action.equals(str(o, "action"))) out.add(o);
        return out;
    }

    public synchronized Map<String, Token> tokens() {
        return new LinkedHashMap<>(tokens);
    }

    public synchronized List<Call> calls() {
        return new ArrayList<>(calls.values());
    }

    public synchronized List<Conf> conferences() {
        return new ArrayList<>(confs.values());
    }

    /** Sessions that finished init (the app is READY). */
    public int readySessions() {
        int n = 0;
        for (Conn c : conns) if (c.ready) n++;
        return n;
    }

    public synchronized Conf addRoom(String number, String name) {
        Conf c = new Conf();
        c.uid = "meetme-" + number;
        c.number = number;
        c.name = name;
        confs.put(c.uid, c);
        return c;
    }

    // ---- helpers ------------------------------------------------------------------------------

    /** A JSON object from key/value pairs; values go through Gson (null values are left out). */
    public static JsonObject json(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        }
        return o;
    }

    static JsonObject ok(String action, Object... kv) {
        JsonObject o = json(kv);
        o.addProperty("type", "response");
        o.addProperty("action", action);
        o.addProperty("successful", true);
        return o;
    }

    static JsonObject fail(String action, int code, String message) {
        return json("type", "response", "action", action, "successful", false, "error_code", code,
                "error_message", message);
    }

    static JsonObject event(String name, Object... kv) {
        JsonObject o = json(kv);
        o.addProperty("type", "event");
        o.addProperty("event", name);
        return o;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static int num(JsonObject o, String key) {
        try {
            return Integer.parseInt(str(o, key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static JsonArray arr(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    static String sha1(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A silent 8 kHz 8-bit mono WAV of the given seconds (at least one). */
    static byte[] wav(int seconds) {
        int n = 8000 * Math.max(1, seconds);
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + n).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(n);
        while (b.hasRemaining()) b.put((byte) 128);
        return b.array();
    }

    static void log(String s) {
        if (verbose) System.out.println("[pbx] " + s);
    }

    /** java pbx.PbxServer [tlsPort dnsPort httpPort] - runs until killed. */
    public static void main(String[] args) throws Exception {
        int[] p = {9443, 10053, 9080};
        for (int i = 0; i < args.length && i < 3; i++) p[i] = Integer.parseInt(args[i]);
        PbxServer s = new PbxServer().start(p[0]);
        PbxDns dns = new PbxDns(p[1], HOST, s.getPort());
        PbxHttp http = new PbxHttp(p[2]);
        System.out.println("PBX stand-in: TLS " + HOST + ":" + s.getPort() + ", DNS udp 127.0.0.1:"
                + dns.getPort() + " (SRV " + PbxDns.SRV_PREFIX + DOMAIN + "), HTTP " + http.getBaseUrl());
        System.out.println("App settings: -Ddns.server=127.0.0.1:" + dns.getPort()
                + " -Djavax.net.ssl.trustStore=" + TRUSTSTORE + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD
                + " -Dapi.base.url=" + http.getBaseUrl());
        for (PbxUser u : s.users.values()) {
            if (u.email != null) System.out.println("User " + u.email + " / " + u.password + " ext " + u.extension);
        }
        Thread.currentThread().join();
    }
}
