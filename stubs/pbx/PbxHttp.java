/*
 * Stand-in for the PBX vendor's REST endpoints (see PbxServer) that api.Api calls: the usage report,
 * the branding info and the update check. Plain HTTP on loopback; the app's Api base URL setting
 * (system property api.base.url) points at getBaseUrl(). Paths as api.Api builds them:
 * POST counter/v2/glocom.json, GET branding/{license}[/{tenant}], POST update/check.
 * Every request is recorded for runs and tests.
 */
package pbx;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PbxHttp {

    public static final String REPORT_PATH = "/counter/v2/glocom.json";
    public static final String BRANDING_PATH = "/branding/";
    public static final String UPDATE_PATH = "/update/check";

    /** The "soft_brand" object of the branding answer; tests may replace it. */
    public JsonObject softBrand = PbxServer.json("company_name", "Stand-in Telecom",
            "company_page", "https://company.example/", "logo", "https://company.example/logo.png",
            "help_page", "https://company.example/help", "product_page", "https://company.example/product",
            "change_log_link", "https://company.example/changelog");
    public String brandingEtag = "\"brand-1\"";
    /** The update-check answer and its HTTP status (set a non-2xx status to make the check fail). */
    public JsonObject update = PbxServer.json("code", 0, "version", "5.4.0",
            "change_log", "Fixes and improvements", "link", "https://company.example/download");
    public int updateStatus = 200;

    private final HttpServer server;
    private final List<Request> requests = new CopyOnWriteArrayList<>();

    /** One recorded request. */
    public static class Request {
        public String method;
        public String path;
        public String query;
        public String body;

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query) + " " + body;
        }
    }

    public PbxHttp(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Base URL for the app's Api setting, ending in '/'. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public List<Request> requests() {
        return new ArrayList<>(requests);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        Request r = new Request();
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getPath();
        r.query = ex.getRequestURI().getRawQuery();
        r.body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(r);
        PbxServer.log("http: " + r);
        if (r.path.endsWith(REPORT_PATH)) {
            send(ex, 200, PbxServer.json("success", true));
        } else if (r.path.startsWith(BRANDING_PATH)) {
            ex.getResponseHeaders().add("Etag", brandingEtag);
            ex.getResponseHeaders().add("Expires", "Thu, 01 Jan 2099 00:00:00 GMT");
            send(ex, 200, PbxServer.json("soft_brand", softBrand));
        } else if (r.path.startsWith(UPDATE_PATH)) {
            send(ex, updateStatus, update);
        } else {
            send(ex, 404, PbxServer.json("error", "not found"));
        }
    }

    private static void send(HttpExchange ex, int status, JsonObject body) throws IOException {
        byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }
}
