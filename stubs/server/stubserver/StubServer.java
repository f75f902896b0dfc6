/*
 * Stands in for the app's server: the HTTPS server the client in com.quanoren.aw.android.api.rest
 * talks to, which can't be had here. Written from the client's code (RestClient, RestWrapper and the
 * resources in com.quanoren.aw.appserver.shared.resource); it serves one folder to the users of a
 * small properties file. Test sources only; no test depends on the app's own classes through it.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public final class StubServer {

    /** Header prefix from RestClient.addCommonHeaders. */
    static final String P = "x-hcpaw-";
    static final String VERSIONS =
            "1.0.0,1.0.1,1.1.0,1.2.0,2.0.0,2.0.3,2.1.0,3.0.0,3.1.0,4.1.0,4.2.0,4.3.0,4.4.0,4.4.3";
    static final String SYSTEM_ID = "stub-system-1";
    static final String FS_ID = "1";
    private static final String API = "/mobile/api";
    private static final String FILES = API + "/fileSystems/";
    private static final String DEFAULT_SETTINGS = "sharingEnabled=true,publicSharingEnabled=true,"
            + "uploadSharingEnabled=true,publicUploadSharingEnabled=true,editSharingEnabled=true,"
            + "maxDaysToShare=30,defaultDaysToShare=7,sharingDefaultLinkTypePublic=false,"
            + "allowLinksWithoutExpiration=true,requireAccessCodeOnPublicLinks=false,"
            + "requireAccessCodeOnAllLinks=false,blacklistedFileExtensions=,"
            + "mdmAndroidPasswordComplexity=LOW,mdmAndroidForcePin=false,mdmAndroidMinLength=0,"
            + "mdmAndroidRequireAlphanumeric=false,mdmForcePin=false,mdmMinLength=0,"
            + "mdmRequireAlphanumeric=false";

    private final HttpsServer server;
    private final X509Certificate certificate;
    private final Store store;
    private final Properties users = new Properties();
    private final JsonObject settings = new JsonObject();
    private final SecureRandom random = new SecureRandom();
    /** access token -> {user name, client id} */
    private final Map<String, String[]> tokens = new HashMap<>();
    private final Map<String, JsonObject> clients = new HashMap<>();
    /** SAML token from clientInit -> user name once the browser page signed in, else "" */
    private final Map<String, String> saml = new HashMap<>();
    private final java.util.Set<String> pageTokens = new java.util.HashSet<>();
    private int nextClient = 1;

    /** Starts with a fresh self-signed certificate for localhost and 127.0.0.1; port 0 = free. */
    public static StubServer start(int port, File root, File usersFile) throws IOException {
        return start(port, root, usersFile, new HeldCertificate.Builder().commonName("localhost")
                .addSubjectAlternativeName("localhost")
                .addSubjectAlternativeName("127.0.0.1").build());
    }

    /** Starts with the given certificate, sent with the given intermediates (e.g. expired ones). */
    public static StubServer start(int port, File root, File usersFile, HeldCertificate cert,
                                   X509Certificate... intermediates) throws IOException {
        return new StubServer(port, root, usersFile, cert, intermediates);
    }

    private StubServer(int port, File root, File usersFile, HeldCertificate cert,
                       X509Certificate[] intermediates) throws IOException {
        store = new Store(root);
        try (Reader r = Files.newBufferedReader(usersFile.toPath(), StandardCharsets.UTF_8)) {
            users.load(r);
        }
        for (String kv : DEFAULT_SETTINGS.split(",")) {
            setting(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        }
        for (String key : users.stringPropertyNames()) {
            if (key.startsWith("settings.")) {
                setting(key.substring(9), users.getProperty(key).trim());
            }
        }
        certificate = cert.certificate();
        HandshakeCertificates hc = new HandshakeCertificates.Builder()
                .heldCertificate(cert, intermediates).build();
        SSLContext ssl;
        try {
            ssl = SSLContext.getInstance("TLS");
            // Any client certificate is taken; certificate login maps its common name to a user.
            ssl.init(new KeyManager[]{hc.keyManager()}, new TrustManager[]{new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                    throw new UnsupportedOperationException();
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
        } catch (Exception e) {
            throw new IOException(e);
        }
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters p = getSSLContext().getDefaultSSLParameters();
                p.setWantClientAuth(true);
                params.setSSLParameters(p);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public X509Certificate certificate() {
        return certificate;
    }

    public void stop() {
        server.stop(0);
    }

    /** Forgets every access token: the next request with one is refused with 401. */
    public synchronized void revokeTokens() {
        tokens.clear();
    }

    /** Deregisters every client on the server side: their tokens get 403 invalid_client. */
    public synchronized void removeClients() {
        clients.clear();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("Usage: StubServer <port> <folder to serve> <users file>");
            System.exit(2);
        }
        StubServer s = start(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
        System.out.println("Serving " + s.store.root + " over HTTPS on 127.0.0.1:" + s.port());
        System.out.println("Server address to type into the app: localhost:" + s.port());
        Thread.currentThread().join();
    }

    private void setting(String key, String v) {
        settings.add(key, v.matches("true|false") ? new JsonPrimitive(Boolean.parseBoolean(v))
                : v.matches("-?\\d{1,18}") ? new JsonPrimitive(Long.parseLong(v)) : new JsonPrimitive(v));
    }

    private boolean flag(String key) {
        return settings.has(key) && settings.get(key).getAsBoolean();
    }

    // ---- HTTP plumbing

    private void handle(HttpExchange x) throws IOException {
        int status;
        try {
            synchronized (this) {
                status = route(x);
            }
        } catch (Store.Fail f) {
            status = f.status;
            send(x, status, error(f.code, f.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            send(x, 500, error("server_error", String.valueOf(e)));
        } finally {
            x.close();
        }
        System.err.println(x.getRequestMethod() + " " + x.getRequestURI() + " (api "
                + x.getRequestHeaders().getFirst(P + "api-version") + ") -> " + status);
    }

    private static JsonObject error(String code, String description) {
        JsonObject o = new JsonObject();
        o.addProperty("error", code);
        o.addProperty("error_description", description);
        return o;
    }

    private void headers(HttpExchange x, String contentType) {
        x.getResponseHeaders().set(P + "supported-api-versions", VERSIONS);
        x.getResponseHeaders().set(P + "system-id", SYSTEM_ID);
        String sent = x.getRequestHeaders().getFirst(P + "api-version");
        if (sent != null) {
            x.getResponseHeaders().set(P + "api-version", sent);
        }
        if (contentType != null) {
            x.getResponseHeaders().set("Content-Type", contentType);
        }
    }

    private int send(HttpExchange x, int status, JsonElement body) throws IOException {
        return send(x, status, body.toString(), "application/json; charset=utf-8");
    }

    private int send(HttpExchange x, int status, String body, String type) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        headers(x, type);
        x.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(bytes);
        }
        return status;
    }

    private static InputStream in(HttpExchange x) throws IOException {
        InputStream in = x.getRequestBody();
        return "gzip".equalsIgnoreCase(x.getRequestHeaders().getFirst("Content-Encoding"))
                ? new GZIPInputStream(in) : in;
    }

    private static String text(HttpExchange x) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = in(x)) {
            in.transferTo(out);
        }
        return out.toString("UTF-8");
    }

    /** The JSON object sent, or an empty one when there is none. */
    private static JsonObject json(HttpExchange x) throws IOException {
        String t = text(x).trim();
        try {
            return t.isEmpty() ? new JsonObject() : JsonParser.parseString(t).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Store.Fail(400, "invalid_request", "Body is not a JSON object");
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (!kv.isEmpty()) {
                    q.put(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : decode(kv.substring(i + 1)));
                }
            }
        }
        return q;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static Long num(Map<String, String> q, String key) {
        try {
            return q.containsKey(key) ? Long.valueOf(q.get(key)) : null;
        } catch (NumberFormatException e) {
            throw new Store.Fail(400, "invalid_request", "Bad number for " + key);
        }
    }

    private String token() {
        return new java.math.BigInteger(130, random).toString(32);
    }

    // ---- Routing

    private int route(HttpExchange x) throws IOException {
        String m = x.getRequestMethod();
        String path = x.getRequestURI().getPath();
        String p = path.replaceAll("/+$", "");
        Map<String, String> q = query(x.getRequestURI().getRawQuery());
        if (m.equals("POST") && (p.equals("/mobile/login/oauth") || p.equals("/mobile/login/certificate"))) {
            return login(x, p.endsWith("certificate"));
        } else if (m.equals("GET") && p.equals("/mobile/saml/clientInit")) {
            if (!users.containsKey("provider." + q.get("id"))) {
                throw new Store.Fail(400, "invalid_request", "Unknown provider " + q.get("id"));
            }
            String t = token();
            saml.put(t, "");
            JsonObject o = new JsonObject();
            o.addProperty("access_token", t);
            o.addProperty("token_type", "saml");
            o.addProperty("expires_in", 600);
            return send(x, 200, o);
        } else if (p.equals("/mobile/saml/redirect")) {
            return samlPage(x, q);
        } else if (m.equals("POST") && p.equals("/mobile/saml/clientAuth")) {
            JsonObject b = json(x);
            String user = saml.remove(String.valueOf(str(b, "initialToken")));
            if (user == null || user.isEmpty()) {
                throw new Store.Fail(401, "invalid_token", "No browser sign-in for this token");
            }
            return send(x, 200, signIn(user, null, b));
        } else if (m.equals("GET") && p.equals(API + "/providers")) {
            return send(x, 200, providers(false));
        } else if (m.equals("GET") && p.equals(API + "/providers/configs")) {
            return send(x, 200, providers(true));
        }
        String[] session = session(x);
        String user = session[0];
        if (m.equals("GET") && p.equals(API + "/fileSystems")) {
            long[] u = store.usage();
            JsonObject fs = new JsonObject();
            fs.addProperty("fileSystemId", Long.parseLong(FS_ID));
            fs.addProperty("ownerId", Long.parseLong(userId(user)));
            fs.addProperty("sumFileSize", u[0]);
            fs.addProperty("sumFileCount", u[1]);
            fs.addProperty("directoryCount", u[2]);
            fs.addProperty("path", "/");
            fs.addProperty("type", "PRIVATE");
            fs.addProperty("state", "ACTIVE");
            fs.addProperty("membershipRole", "OWNER");
            JsonArray list = new JsonArray();
            list.add(fs);
            JsonObject o = new JsonObject();
            o.add("fileSystems", list);
            return send(x, 200, o);
        } else if (path.startsWith(FILES)) {
            return files(x, m, path.substring(FILES.length()), q);
        } else if (m.equals("GET") && p.equals(API + "/system/clientExportedSettings")) {
            return send(x, 200, settings);
        } else if (m.equals("GET") && p.equals(API + "/system/officeOnlineServer/info")) {
            JsonObject o = new JsonObject();
            o.addProperty("oosEnabled", Boolean.parseBoolean(users.getProperty("officeOnline.enabled")));
            o.add("extensions", list(users.getProperty("officeOnline.extensions", "")));
            o.add("editExtensions", list(users.getProperty("officeOnline.editExtensions", "")));
            return send(x, 200, o);
        } else if (p.startsWith(API + "/user/")) {
            String[] seg = p.substring(API.length() + 6).split("/");
            if (!seg[0].equals(userId(user))) {
                throw new Store.Fail(403, "permission_denied", "Not your user id: " + seg[0]);
            }
            if (seg.length == 1 && m.equals("GET")) {
                JsonObject o = new JsonObject();
                o.addProperty("userId", userId(user));
                o.addProperty("userName", user);
                o.addProperty("displayName", users.getProperty("user." + user + ".displayName", user));
                o.addProperty("quota", quota(user));
                o.addProperty("usage", store.usage()[0]);
                o.addProperty("folderSharingEnabled", flag("sharingEnabled"));
                return send(x, 200, o);
            } else if (seg.length == 2 && seg[1].equals("profile") && m.equals("GET")) {
                return send(x, 200, settings);
            } else if (seg.length == 3 && seg[1].equals("client")) {
                JsonObject c = clients.get(seg[2]);
                if (c == null || !seg[0].equals(str(c, "userId"))) {
                    throw new Store.Fail(403, "client_not_found", "No client " + seg[2]);
                }
                if (m.equals("DELETE")) {
                    clients.remove(seg[2]);
                    return send(x, 200, new JsonObject());
                } else if (m.equals("POST")) {
                    JsonObject b = json(x);
                    for (String key : new String[]{"clientNickname", "clientType", "version"}) {
                        if (str(b, key) != null && !str(b, key).isEmpty()) {
                            c.addProperty(key, str(b, key));
                        }
                    }
                }
                return send(x, 200, c);
            }
        }
        throw new Store.Fail(404, "not_found", "No such resource: " + m + " " + path);
    }

    private static JsonArray list(String csv) {
        JsonArray a = new JsonArray();
        for (String s : csv.split(",")) {
            if (!s.trim().isEmpty()) {
                a.add(s.trim());
            }
        }
        return a;
    }

    // ---- Users, sign-in, clients

    private String userId(String user) {
        String id = users.getProperty("user." + user + ".userId");
        return id != null ? id.trim() : String.valueOf(1000 + Math.abs(user.hashCode() % 9000));
    }

    private long quota(String user) {
        return Long.parseLong(users.getProperty("user." + user + ".quota", "10737418240").trim());
    }

    private boolean checkPassword(String user, String password) {
        return user != null && password != null
                && password.equals(users.getProperty("user." + user + ".password"));
    }

    /** {user name, client id} of the bearer token, or a refusal. */
    private String[] session(HttpExchange x) {
        String auth = x.getRequestHeaders().getFirst("Authorization");
        String[] s = auth == null || !auth.startsWith("Bearer ") ? null : tokens.get(auth.substring(7).trim());
        if (s == null) {
            throw new Store.Fail(401, "invalid_token", auth == null ? "No access token" : "Unknown access token");
        }
        if (!clients.containsKey(s[1])) {
            throw new Store.Fail(403, "invalid_client", "Client " + s[1] + " is no longer registered");
        }
        return s;
    }

    private int login(HttpExchange x, boolean withCert) throws IOException {
        JsonObject b = json(x);
        String user;
        if (withCert) {
            Certificate[] chain;
            try {
                chain = ((HttpsExchange) x).getSSLSession().getPeerCertificates();
            } catch (Exception e) {
                throw new Store.Fail(401, "invalid_token", "No client certificate");
            }
            String dn = ((X509Certificate) chain[0]).getSubjectX500Principal().getName();
            user = dn.replaceAll("(?s).*CN=([^,]*).*", "$1");
            if (!users.containsKey("user." + user + ".password")) {
                throw new Store.Fail(403, "invalid_user", "No user for certificate " + dn);
            }
        } else {
            user = str(b, "username");
            if (!checkPassword(user, str(b, "password"))) {
                throw new Store.Fail(401, "invalid_grant", "Wrong user name or password");
            }
        }
        return send(x, 200, signIn(user, str(b, "clientId"), b));
    }

    /** Issues an access token, registering a new client unless clientId is one of this user's. */
    private JsonObject signIn(String user, String clientId, JsonObject b) {
        JsonObject c = clientId == null ? null : clients.get(clientId);
        if (c == null || !userId(user).equals(str(c, "userId"))) {
            clientId = String.valueOf(nextClient++);
            c = new JsonObject();
            c.addProperty("userId", userId(user));
            c.addProperty("clientId", clientId);
            c.addProperty("clientNickname", str(b, "clientNickname") != null ? str(b, "clientNickname") : "Client " + clientId);
            c.addProperty("clientType", str(b, "clientType") != null ? str(b, "clientType") : "Android");
            c.addProperty("version", str(b, "version") != null ? str(b, "version") : "");
            c.addProperty("clientProvidedId", str(b, "uniqueId"));
            c.addProperty("state", "ACTIVE");
            c.addProperty("upgradeAvailable", false);
            c.addProperty("recovery", false);
            clients.put(clientId, c);
        }
        String t = token();
        tokens.put(t, new String[]{user, clientId});
        JsonObject a = new JsonObject();
        a.addProperty("access_token", t);
        a.addProperty("token_type", "Bearer");
        a.addProperty("expires_in", 86400);
        a.addProperty("userId", userId(user));
        a.addProperty("clientId", clientId);
        return a;
    }

    /** Providers (configs=false) or the auth configs made of them; users file: provider.<id>=name,kind,factor type */
    private JsonObject providers(boolean configs) {
        JsonArray list = new JsonArray();
        for (String key : new java.util.TreeSet<>(users.stringPropertyNames())) {
            if (!key.startsWith("provider.")) {
                continue;
            }
            String[] v = (users.getProperty(key) + ",,").split(",");
            String id = key.substring(9);
            JsonObject o = new JsonObject();
            if (configs) {
                JsonObject f = new JsonObject();
                f.addProperty("id", id);
                f.addProperty("providerId", id);
                f.addProperty("name", v[0].trim());
                f.addProperty("type", v[2].trim().isEmpty() ? "USER_PASSWORD" : v[2].trim());
                f.addProperty("priority", 1);
                JsonArray factors = new JsonArray();
                factors.add(f);
                o.addProperty("name", v[0].trim());
                o.addProperty("priority", list.size() + 1);
                o.add("factors", factors);
            } else {
                o.addProperty("providerId", id);
                o.addProperty("name", v[0].trim());
                o.addProperty("type", v[1].trim());
            }
            list.add(o);
        }
        JsonObject o = new JsonObject();
        o.add(configs ? "authConfigs" : "providers", list);
        return o;
    }

    /** The page the browser opens for SAML sign-in: a form; on success it binds the user to the token. */
    private int samlPage(HttpExchange x, Map<String, String> q) throws IOException {
        if (x.getRequestMethod().equals("POST")) {
            q.putAll(query(text(x)));
        }
        if (!saml.containsKey(String.valueOf(q.get("token")))) {
            throw new Store.Fail(400, "invalid_request", "Unknown SAML token");
        }
        String user = q.get("username");
        String msg = "Sign in to continue in the app.";
        if (user != null) {
            if (checkPassword(user, q.get("password"))) {
                saml.put(q.get("token"), user);
                return send(x, 200, "<html><body><p>Signed in as " + esc(user)
                        + ". Return to the app and tap OK.</p></body></html>", "text/html; charset=utf-8");
            }
            msg = "Wrong user name or password.";
        }
        StringBuilder form = new StringBuilder("<html><body><p>" + msg + "</p><form method=\"post\">");
        for (Map.Entry<String, String> e : q.entrySet()) {
            if (!e.getKey().equals("username") && !e.getKey().equals("password")) {
                form.append("<input type=\"hidden\" name=\"").append(esc(e.getKey())).append("\" value=\"")
                        .append(esc(e.getValue())).append("\">");
            }
        }
        form.append("User <input name=\"username\"> Password <input type=\"password\" name=\"password\">"
                + " <input type=\"submit\" value=\"Sign in\"></form></body></html>");
        return send(x, 200, form.toString(), "text/html; charset=utf-8");
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    // ---- Files

    private int files(HttpExchange x, String m, String rest, Map<String, String> q) throws IOException {
        int i = rest.indexOf('/');
        if (!(i < 0 ? rest : rest.substring(0, i)).equals(FS_ID)) {
            throw new Store.Fail(404, "not_found", "No file system " + rest);
        }
        String rel = Store.norm(i < 0 ? "" : rest.substring(i));
        String type = q.get("type");
        if (m.equals("GET")) {
            File f = store.existing(rel);
            if (!"true".equals(q.get("data"))) {
                return send(x, 200, store.entry(rel, null));
            } else if (f.isDirectory()) {
                return listing(x, rel, new JsonObject());
            }
            return download(x, rel, f);
        } else if (m.equals("POST") && "listing".equals(type)) {
            return listing(x, rel, json(x));
        } else if (m.equals("POST") && "search".equals(type)) {
            return search(x, rel, json(x));
        } else if (m.equals("POST") && "rename".equals(type)) {
            return rename(x, rel, q, json(x));
        } else if (m.equals("PUT") && "directory".equals(type)) {
            Store.checkName(Store.name(rel));
            if (!store.file(Store.parent(rel)).isDirectory()) {
                throw new Store.Fail(404, "not_found", "No folder " + Store.parent(rel));
            } else if (rel.isEmpty() || store.file(rel).exists()) {
                throw new Store.Fail(409, "conflict", "Already exists: " + rel);
            } else if (!store.file(rel).mkdir()) {
                throw new IOException("Could not create " + rel);
            }
            store.times(rel, num(q, "ctime"), null);
            return send(x, 201, store.entry(rel, null));
        } else if (m.equals("PUT") && "link".equals(type)) {
            return link(x, rel, json(x));
        } else if (m.equals("PUT") && (type == null || "optimistic".equals(type))) {
            return upload(x, rel, q);
        } else if (m.equals("DELETE")) {
            store.existing(rel);
            if (rel.isEmpty()) {
                throw new Store.Fail(403, "permission_denied", "The root folder can't be deleted");
            }
            store.checkVersion(rel, q.get("version"));
            if (!"true".equals(q.get("recursive")) && store.children(rel).size() > 0) {
                throw new Store.Fail(400, "invalid_request", "Folder not empty: " + rel);
            }
            store.delete(rel);
            return send(x, 200, new JsonObject());
        }
        throw new Store.Fail(400, "invalid_request", "Unsupported " + m + " type=" + type);
    }

    private int download(HttpExchange x, String rel, File f) throws IOException {
        String version = store.version(rel);
        headers(x, "application/octet-stream");
        x.getResponseHeaders().set(P + "file-modtime", String.valueOf(f.lastModified()));
        x.getResponseHeaders().set(P + "file-hash", store.hash(f));
        x.getResponseHeaders().set(P + "file-version", version);
        x.getResponseHeaders().set(P + "share-level", "PRIVATE");
        String etag = x.getRequestHeaders().getFirst("If-None-Match");
        if (etag != null && etag.replace("\"", "").trim().equals(version)) {
            x.sendResponseHeaders(304, -1);
            return 304;
        }
        x.sendResponseHeaders(200, f.length() == 0 ? -1 : f.length());
        try (InputStream in = new FileInputStream(f); OutputStream out = x.getResponseBody()) {
            in.transferTo(out);
        }
        return 200;
    }

    /** Body keys are read loosely: any key naming a size, token, glob/pattern or sort. */
    private int listing(HttpExchange x, String rel, JsonObject req) throws IOException {
        if (!store.existing(rel).isDirectory()) {
            throw new Store.Fail(400, "invalid_path", "Not a folder: " + rel);
        }
        int pageSize = 100;
        String glob = null;
        String page = null;
        boolean byDate = false;
        for (Map.Entry<String, JsonElement> e : req.entrySet()) {
            String k = e.getKey().toLowerCase();
            if (!e.getValue().isJsonPrimitive()) {
                continue;
            }
            String v = e.getValue().getAsString();
            if (k.contains("size") && v.matches("\\d+")) {
                pageSize = Integer.parseInt(v) > 0 ? Integer.parseInt(v) : 100;
            } else if (k.contains("token")) {
                page = v;
            } else if (k.contains("glob") || k.contains("pattern")) {
                glob = v;
            } else if (k.contains("sort")) {
                byDate = v.toUpperCase().contains("DATE");
            }
        }
        // The client passes the page token it was given as the glob pattern.
        if (glob != null && pageTokens.contains(glob)) {
            page = glob;
            glob = null;
        }
        java.util.List<String> kids = new java.util.ArrayList<>();
        for (String c : store.children(rel)) {
            if (glob == null || glob.isEmpty() || matches(glob, Store.name(c))) {
                kids.add(c);
            }
        }
        final boolean date = byDate;
        java.text.Collator collator = java.text.Collator.getInstance(java.util.Locale.US);
        kids.sort((a, b) -> {
            File fa = store.file(a), fb = store.file(b);
            if (fa.isDirectory() != fb.isDirectory()) {
                return fa.isDirectory() ? -1 : 1;
            }
            int d = date ? Long.compare(fb.lastModified(), fa.lastModified()) : 0;
            return d != 0 ? d : collator.compare(Store.name(a), Store.name(b));
        });
        int from = 0;
        try {
            from = page == null ? 0 : Math.max(0, Integer.parseInt(page));
        } catch (NumberFormatException e) {
            throw new Store.Fail(400, "invalid_request", "Bad page token " + page);
        }
        JsonArray entries = new JsonArray();
        for (int k = from; k < Math.min(kids.size(), from + pageSize); k++) {
            entries.add(store.entry(kids.get(k), null));
        }
        JsonObject o = new JsonObject();
        o.addProperty("version", store.version(rel));
        o.add("directory", store.entry(rel, null));
        o.add("entries", entries);
        if (from + pageSize < kids.size()) {
            String next = String.valueOf(from + pageSize);
            pageTokens.add(next);
            o.addProperty("pageToken", next);
        }
        return send(x, 200, o);
    }

    private static boolean matches(String glob, String name) {
        StringBuilder re = new StringBuilder();
        for (char c : glob.toCharArray()) {
            re.append(c == '*' ? ".*" : c == '?' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
        }
        return java.util.regex.Pattern.compile(re.toString(), java.util.regex.Pattern.CASE_INSENSITIVE
                | java.util.regex.Pattern.UNICODE_CASE).matcher(name).matches();
    }

    /** Names under rel that contain the criterion (or match it, if it has * or ?); entry names are full paths. */
    private int search(HttpExchange x, String rel, JsonObject req) throws IOException {
        if (!store.existing(rel).isDirectory()) {
            throw new Store.Fail(400, "invalid_path", "Not a folder: " + rel);
        }
        String c = str(req, "criterion") == null ? "" : str(req, "criterion");
        int max = req.has("maxSearchResults") ? req.get("maxSearchResults").getAsInt() : 100;
        String glob = c.matches(".*[*?].*") ? c : "*" + c + "*";
        JsonArray entries = new JsonArray();
        java.util.ArrayDeque<String> todo = new java.util.ArrayDeque<>(store.children(rel));
        while (!todo.isEmpty() && entries.size() < (max > 0 ? max : 100)) {
            String p = todo.poll();
            if (matches(glob, Store.name(p))) {
                entries.add(store.entry(p, p));
            }
            if (store.file(p).isDirectory()) {
                todo.addAll(store.children(p));
            }
        }
        JsonObject o = new JsonObject();
        o.add("entries", entries);
        return send(x, 200, o);
    }

    private void checkBlacklist(String name) {
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "";
        for (String b : settings.get("blacklistedFileExtensions").getAsString().toLowerCase().split(",")) {
            if (!ext.isEmpty() && ext.equals(b.trim().replaceFirst("^\\.", ""))) {
                throw new Store.Fail(400, "content_blacklist", "Files of type ." + ext + " are not allowed");
            }
        }
    }

    private int upload(HttpExchange x, String rel, Map<String, String> q) throws IOException {
        String name = Store.name(rel);
        Store.checkName(name);
        checkBlacklist(name);
        File f = store.file(rel);
        if (!store.file(Store.parent(rel)).isDirectory()) {
            throw new Store.Fail(404, "not_found", "No folder " + Store.parent(rel));
        } else if (f.isDirectory()) {
            throw new Store.Fail(409, "conflict", "A folder has this name: " + rel);
        } else if (f.exists() && q.get("version") == null) {
            throw new Store.Fail(409, "conflict", "Already exists: " + rel);
        }
        store.checkVersion(rel, q.get("version"));
        boolean existed = f.exists();
        Long mtime = num(q, "mtime");
        if ("optimistic".equals(q.get("type"))) {
            // No body: only done when the stored file already has the given contents.
            if (!existed || !store.hash(f).equalsIgnoreCase(String.valueOf(q.get("hash")))) {
                throw new Store.Fail(404, "not_found", "No stored copy with hash " + q.get("hash"));
            }
        } else {
            File tmp = File.createTempFile("upload", ".tmp");
            try {
                try (InputStream in = in(x)) {
                    Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                Long size = num(q, "size");
                if (size != null && size != tmp.length()) {
                    throw new Store.Fail(400, "invalid_request", "Got " + tmp.length() + " bytes, size says " + size);
                }
                long usage = store.usage()[0] - (existed ? f.length() : 0) + tmp.length();
                if (usage > quota(session(x)[0])) {
                    throw new Store.Fail(413, "quota_exceeded", "Storage quota exceeded");
                }
                Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } finally {
                tmp.delete();
            }
            store.forget(f);
        }
        f.setLastModified(mtime != null ? mtime : System.currentTimeMillis());
        store.times(rel, existed ? null : num(q, "ctime"), num(q, "atime"));
        return send(x, existed ? 200 : 201, store.entry(rel, null));
    }

    private int rename(HttpExchange x, String rel, Map<String, String> q, JsonObject body) throws IOException {
        File from = store.existing(rel);
        if (rel.isEmpty()) {
            throw new Store.Fail(403, "permission_denied", "The root folder can't be renamed");
        }
        store.checkVersion(rel, q.get("version"));
        String uri = pathLink(body);
        if (uri == null) {
            throw new Store.Fail(400, "invalid_request", "No link with rel \"path\" in the body");
        }
        String to = Store.norm(uri);
        Store.checkName(Store.name(to));
        if (from.isFile()) {
            checkBlacklist(Store.name(to));
        }
        if (to.equals(rel)) {
            return send(x, 200, store.entry(rel, null));
        } else if (store.file(to).exists() && !store.file(to).getCanonicalFile().equals(from.getCanonicalFile())) {
            throw new Store.Fail(409, "conflict", "Already exists: " + to);
        } else if (to.startsWith(rel + "/")) {
            throw new Store.Fail(400, "invalid_path", "Can't move a folder into itself");
        }
        File parent = store.file(Store.parent(to));
        if ("true".equals(q.get("createParents"))) {
            parent.mkdirs();
        }
        if (!parent.isDirectory()) {
            throw new Store.Fail(404, "not_found", "No folder " + Store.parent(to));
        }
        Files.move(from.toPath(), store.file(to).toPath());
        store.moved(rel, to);
        return send(x, 200, store.entry(to, null));
    }

    /** The uri of the first object with rel "path", wherever it is in the body. */
    private static String pathLink(JsonElement e) {
        if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            if ("path".equals(str(o, "rel")) && (o.has("uri") || o.has("href"))) {
                return str(o, o.has("uri") ? "uri" : "href");
            }
            for (Map.Entry<String, JsonElement> c : o.entrySet()) {
                String found = pathLink(c.getValue());
                if (found != null) {
                    return found;
                }
            }
        } else if (e.isJsonArray()) {
            for (JsonElement c : e.getAsJsonArray()) {
                String found = pathLink(c);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private int link(HttpExchange x, String rel, JsonObject req) throws IOException {
        File f = store.existing(rel);
        boolean anonymous = req.has("anonymous") && req.get("anonymous").getAsBoolean();
        String permission = str(req, "permission") == null ? "READ_ONLY" : str(req, "permission");
        if (!flag("sharingEnabled") || (anonymous && !flag("publicSharingEnabled"))) {
            throw new Store.Fail(403, "permission_denied", "Sharing is not enabled");
        } else if (!permission.matches("READ_ONLY|WRITE_ONLY|READ_WRITE|READ_EDIT|READ_WRITE_EDIT")
                || (permission.contains("WRITE") && f.isFile())) {
            throw new Store.Fail(400, "sharing_permission_invalid", "Permission " + permission + " not possible here");
        } else if (permission.contains("WRITE") && !flag("uploadSharingEnabled")) {
            throw new Store.Fail(501, "upload_sharing_not_enabled", "Upload sharing is not enabled");
        } else if (permission.contains("WRITE") && anonymous && !flag("publicUploadSharingEnabled")) {
            throw new Store.Fail(501, "public_upload_sharing_disabled", "Public upload sharing is disabled");
        } else if (permission.contains("EDIT") && !flag("editSharingEnabled")) {
            throw new Store.Fail(501, "edit_sharing_not_enabled", "Edit sharing is not enabled");
        }
        Integer lifetime = req.has("lifetime") && !req.get("lifetime").isJsonNull() ? req.get("lifetime").getAsInt() : null;
        if (lifetime == null && !flag("allowLinksWithoutExpiration")) {
            lifetime = settings.get("defaultDaysToShare").getAsInt();
        }
        int maxDays = settings.get("maxDaysToShare").getAsInt();
        if (lifetime != null && (lifetime <= 0 || (maxDays > 0 && lifetime > maxDays))) {
            throw new Store.Fail(400, "invalid_request", "Links may last 1 to " + maxDays + " days");
        }
        StringBuilder url = new StringBuilder("https://").append(x.getRequestHeaders().getFirst("Host"))
                .append("/link/").append(token());
        for (String seg : rel.substring(Math.min(1, rel.length())).split("/")) {
            url.append('/').append(java.net.URLEncoder.encode(seg, StandardCharsets.UTF_8).replace("+", "%20"));
        }
        JsonObject o = new JsonObject();
        o.addProperty("linkPath", url.toString());
        if ((req.has("accessCodeRequested") && req.get("accessCodeRequested").getAsBoolean())
                || flag("requireAccessCodeOnAllLinks") || (anonymous && flag("requireAccessCodeOnPublicLinks"))) {
            o.addProperty("accessCode", token().substring(0, 8));
        }
        if (lifetime != null) {
            o.addProperty("lifetime", lifetime);
        }
        o.addProperty("anonymous", anonymous);
        o.addProperty("permission", permission);
        return send(x, 200, o);
    }
}
