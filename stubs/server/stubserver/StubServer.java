/*
 * Stands in for the app's server: the HTTPS server the client in com.quanoren.aw.android.api.rest
 * talks to, which can't be had here. Written from the client's code (RestClient, RestWrapper and the
 * resources in com.quanoren.aw.appserver.shared.resource); it serves one folder to the users of a
 * small properties file. Test sources only; it uses none of the app's classes. Run: see main().
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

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
import java.math.BigInteger;
import java.net.URLEncoder;
import java.text.Collator;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import static stubserver.Store.fail;
import static stubserver.Store.obj;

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
	private final Set<String> pageTokens = new HashSet<>();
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

	/**
	 * mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubserver.StubServer
	 * -Dexec.arguments=8443,stubs/server/data,stubs/server/users.properties (not -Dexec.args, which
	 * would also replace the arguments of the pom's aapt exec step).
	 */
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
		return bool(settings, key);
	}

	private static boolean bool(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsBoolean();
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
			// Reads what the client still sends (e.g. an upload refused early), so it gets the answer.
			x.getRequestBody().transferTo(OutputStream.nullOutputStream());
			send(x, status, obj("error", f.code, "error_description", f.getMessage()));
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			send(x, 500, obj("error", "server_error", "error_description", String.valueOf(e)));
		} finally {
			x.close();
		}
		System.err.println(x.getRequestMethod() + " " + x.getRequestURI() + " (api "
				+ x.getRequestHeaders().getFirst(P + "api-version") + ") -> " + status);
	}

	private void headers(HttpExchange x, String contentType) {
		x.getResponseHeaders().set(P + "supported-api-versions", VERSIONS);
		x.getResponseHeaders().set(P + "system-id", SYSTEM_ID);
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

	private static String text(HttpExchange x) throws IOException {
		return new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** The JSON object sent, or an empty one when there is none. */
	private static JsonObject json(HttpExchange x) throws IOException {
		String t = text(x).trim();
		try {
			return t.isEmpty() ? new JsonObject() : JsonParser.parseString(t).getAsJsonObject();
		} catch (RuntimeException e) {
			throw fail(400, "invalid_request", "Body is not a JSON object");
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
			throw fail(400, "invalid_request", "Bad number for " + key);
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
		String r = m + " " + p.replace(API, "");
		Map<String, String> q = query(x.getRequestURI().getRawQuery());
		if (r.equals("POST /mobile/login/oauth") || r.equals("POST /mobile/login/certificate")) {
			return login(x, p.endsWith("certificate"));
		} else if (r.equals("GET /mobile/saml/clientInit")) {
			if (!users.containsKey("provider." + q.get("id"))) {
				throw fail(400, "invalid_request", "Unknown provider " + q.get("id"));
			}
			String t = token();
			saml.put(t, "");
			return send(x, 200, obj("access_token", t, "token_type", "saml", "expires_in", 600));
		} else if (p.equals("/mobile/saml/redirect")) {
			return samlPage(x, q);
		} else if (r.equals("POST /mobile/saml/clientAuth")) {
			JsonObject b = json(x);
			String user = saml.get(String.valueOf(str(b, "initialToken")));
			if (user == null || user.isEmpty()) {
				throw fail(401, "invalid_token", "No browser sign-in for this token");
			}
			saml.remove(str(b, "initialToken"));
			return send(x, 200, signIn(user, null, b));
		} else if (r.equals("GET /providers") || r.equals("GET /providers/configs")) {
			return send(x, 200, providers(r.endsWith("configs")));
		}
		String user = session(x)[0];
		if (r.equals("GET /fileSystems")) {
			long[] u = store.usage();
			return send(x, 200, obj("fileSystems", new JsonObject[]{obj("fileSystemId", Long.parseLong(FS_ID),
					"ownerId", Long.parseLong(userId(user)), "sumFileSize", u[0], "sumFileCount", u[1],
					"directoryCount", u[2], "path", "/", "type", "PRIVATE", "state", "ACTIVE",
					"membershipRole", "OWNER")}));
		} else if (path.startsWith(FILES)) {
			return files(x, m, path.substring(FILES.length()), q);
		} else if (r.equals("GET /system/clientExportedSettings") || r.equals("GET /user/" + userId(user) + "/profile")) {
			return send(x, 200, settings);
		} else if (r.equals("GET /system/officeOnlineServer/info")) {
			return send(x, 200, obj("oosEnabled", Boolean.parseBoolean(users.getProperty("officeOnline.enabled")),
					"extensions", list(users.getProperty("officeOnline.extensions", "")),
					"editExtensions", list(users.getProperty("officeOnline.editExtensions", ""))));
		} else if (p.startsWith(API + "/user/")) {
			String[] seg = p.substring(API.length() + 6).split("/");
			if (!seg[0].equals(userId(user))) {
				throw fail(403, "permission_denied", "Not your user id: " + seg[0]);
			}
			if (seg.length == 1 && m.equals("GET")) {
				return send(x, 200, obj("userId", userId(user), "userName", user,
						"displayName", users.getProperty("user." + user + ".displayName", user), "quota", quota(user),
						"usage", store.usage()[0], "folderSharingEnabled", flag("sharingEnabled"), "links", new String[0]));
			} else if (seg.length == 3 && seg[1].equals("client")) {
				JsonObject c = clients.get(seg[2]);
				if (c == null || !seg[0].equals(str(c, "userId"))) {
					throw fail(403, "client_not_found", "No client " + seg[2]);
				}
				if (m.equals("DELETE")) {
					clients.remove(seg[2]);
					return send(x, 200, new JsonObject());
				} else if (m.equals("POST")) {
					update(c, json(x));
				}
				return send(x, 200, c);
			}
		}
		throw fail(404, "not_found", "No such resource: " + m + " " + path);
	}

	private static String[] list(String csv) {
		return csv.trim().isEmpty() ? new String[0] : csv.trim().split("\\s*,\\s*");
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
			throw fail(401, "invalid_token", auth == null ? "No access token" : "Unknown access token");
		}
		if (!clients.containsKey(s[1])) {
			throw fail(403, "invalid_client", "Client " + s[1] + " is no longer registered");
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
				throw fail(401, "invalid_token", "No client certificate");
			}
			String dn = ((X509Certificate) chain[0]).getSubjectX500Principal().getName();
			user = dn.replaceAll("(?s).*CN=([^,]*).*", "$1");
			if (!users.containsKey("user." + user + ".password")) {
				throw fail(403, "invalid_user", "No user for certificate " + dn);
			}
		} else {
			user = str(b, "username");
			if (!checkPassword(user, str(b, "password"))) {
				throw fail(401, "invalid_grant", "Wrong user name or password");
			}
		}
		return send(x, 200, signIn(user, str(b, "clientId"), b));
	}

	/** Issues an access token, registering a new client unless clientId is one of this user's. */
	private JsonObject signIn(String user, String clientId, JsonObject b) {
		JsonObject c = clientId == null ? null : clients.get(clientId);
		if (c == null || !userId(user).equals(str(c, "userId"))) {
			clientId = String.valueOf(nextClient++);
			c = obj("userId", userId(user), "clientId", clientId, "clientNickname", "Client " + clientId,
					"clientType", "Android", "version", "", "state", "ACTIVE", "upgradeAvailable", false,
					"recovery", false);
			update(c, b);
			c.add("clientProvidedId", b.get("uniqueId"));
			clients.put(clientId, c);
		}
		String t = token();
		tokens.put(t, new String[]{user, clientId});
		return obj("access_token", t, "token_type", "Bearer", "expires_in", 86400, "userId", userId(user),
				"clientId", clientId);
	}

	private static void update(JsonObject client, JsonObject b) {
		for (String key : new String[]{"clientNickname", "clientType", "version"}) {
			if (str(b, key) != null && !str(b, key).isEmpty()) {
				client.addProperty(key, str(b, key));
			}
		}
	}

	/** Providers (configs=false) or the auth configs made of them; users file: provider.<id>=name,kind,factor type */
	private JsonObject providers(boolean configs) {
		JsonArray list = new JsonArray();
		for (String key : new TreeSet<>(users.stringPropertyNames())) {
			if (!key.startsWith("provider.")) {
				continue;
			}
			String[] v = Arrays.copyOf(list(users.getProperty(key)), 3);
			String id = key.substring(9);
			list.add(configs ? obj("name", v[0], "priority", list.size() + 1, "factors", new JsonObject[]{
					obj("id", id, "providerId", id, "name", v[0], "type", v[2] == null ? "USER_PASSWORD" : v[2],
							"priority", 1)}) : obj("providerId", id, "name", v[0], "type", v[1]));
		}
		return obj(configs ? "authConfigs" : "providers", list);
	}

	/** The page the browser opens for SAML sign-in: a form; on success it binds the user to the token and sends the browser to nbox://saml. */
	private int samlPage(HttpExchange x, Map<String, String> q) throws IOException {
		if (x.getRequestMethod().equals("POST")) {
			q.putAll(query(text(x)));
		}
		if (!saml.containsKey(String.valueOf(q.get("token")))) {
			throw fail(400, "invalid_request", "Unknown SAML token");
		}
		String page = "<p>Sign in to continue in the app.</p><form method=\"post\">User <input name=\"username\">"
				+ " Password <input type=\"password\" name=\"password\"> <input type=\"submit\"></form>";
		if (checkPassword(q.get("username"), q.get("password"))) {
			saml.put(q.get("token"), q.get("username"));
			// Sends the browser back to the app (SAMLActivity's nbox://saml filter).
			x.getResponseHeaders().set("Location", "nbox://saml");
			return send(x, 302, "<html><body><p>Signed in. Return to the app and tap OK.</p></body></html>",
					"text/html; charset=utf-8");
		} else if (q.containsKey("username")) {
			page = "<p>Wrong user name or password.</p>" + page;
		}
		return send(x, 200, "<html><body>" + page + "</body></html>", "text/html; charset=utf-8");
	}

	// ---- Files

	private int files(HttpExchange x, String m, String rest, Map<String, String> q) throws IOException {
		int i = rest.indexOf('/');
		if (!(i < 0 ? rest : rest.substring(0, i)).equals(FS_ID)) {
			throw fail(404, "not_found", "No file system " + rest);
		}
		String rel = Store.norm(i < 0 ? "" : rest.substring(i));
		if (m.equals("GET")) {
			File f = store.existing(rel);
			return !"true".equals(q.get("data")) ? send(x, 200, store.entry(rel, null))
					: f.isDirectory() ? listing(x, rel, new JsonObject()) : download(x, rel, f);
		}
		switch (m + " " + q.get("type")) {
			case "POST listing":
				return listing(x, rel, json(x));
			case "POST search":
				return search(x, rel, json(x));
			case "POST rename":
				return rename(x, rel, q, json(x));
			case "PUT link":
				return link(x, rel, json(x));
			case "PUT null":
			case "PUT optimistic":
				return upload(x, rel, q);
			case "PUT directory":
				Store.checkName(Store.name(rel));
				if (!store.file(Store.parent(rel)).isDirectory()) {
					throw fail(404, "not_found", "No folder " + Store.parent(rel));
				} else if (store.file(rel).exists() || !store.file(rel).mkdir()) {
					throw fail(409, "conflict", "Already exists: " + rel);
				}
				store.times(rel, num(q, "ctime"), null);
				return send(x, 201, store.entry(rel, null));
			case "DELETE null":
				store.existing(rel);
				if (rel.isEmpty()) {
					throw fail(403, "permission_denied", "The root folder can't be deleted");
				}
				store.checkVersion(rel, q.get("version"));
				if (!"true".equals(q.get("recursive")) && store.children(rel).size() > 0) {
					throw fail(400, "invalid_request", "Folder not empty: " + rel);
				}
				store.delete(rel);
				return send(x, 200, new JsonObject());
			default:
				throw fail(400, "invalid_request", "Unsupported: " + m + " type=" + q.get("type"));
		}
	}

	private int download(HttpExchange x, String rel, File f) throws IOException {
		String version = store.version(rel);
		headers(x, "application/octet-stream");
		Headers h = x.getResponseHeaders();
		h.set(P + "file-modtime", String.valueOf(f.lastModified()));
		h.set(P + "file-hash", store.hash(f));
		h.set(P + "file-version", version);
		h.set(P + "share-level", "PRIVATE");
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
			throw fail(400, "invalid_path", "Not a folder: " + rel);
		}
		int pageSize = 100;
		String glob = null;
		String page = null;
		boolean byDate = false;
		for (Map.Entry<String, JsonElement> e : req.entrySet()) {
			String k = e.getKey().toLowerCase(), v = e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : "";
			if (k.contains("size") && v.matches("[1-9]\\d*")) {
				pageSize = Integer.parseInt(v);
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
		List<String> kids = new ArrayList<>();
		for (String c : store.children(rel)) {
			if (glob == null || glob.isEmpty() || matches(glob, Store.name(c))) {
				kids.add(c);
			}
		}
		final boolean date = byDate;
		Collator collator = Collator.getInstance(Locale.US);
		kids.sort((a, b) -> {
			File fa = store.file(a), fb = store.file(b);
			if (fa.isDirectory() != fb.isDirectory()) {
				return fa.isDirectory() ? -1 : 1;
			}
			int d = date ? Long.compare(fb.lastModified(), fa.lastModified()) : 0;
			return d != 0 ? d : collator.compare(Store.name(a), Store.name(b));
		});
		if (page != null && !page.matches("\\d{1,9}")) {
			throw fail(400, "invalid_request", "Bad page token " + page);
		}
		int from = page == null ? 0 : Integer.parseInt(page);
		JsonArray entries = new JsonArray();
		for (int k = from; k < Math.min(kids.size(), from + pageSize); k++) {
			entries.add(store.entry(kids.get(k), null));
		}
		String next = from + pageSize < kids.size() ? String.valueOf(from + pageSize) : null;
		if (next != null) {
			pageTokens.add(next);
		}
		return send(x, 200, obj("version", store.version(rel), "directory", store.entry(rel, null),
				"entries", entries, "pageToken", next));
	}

	private static boolean matches(String glob, String name) {
		StringBuilder re = new StringBuilder();
		for (char c : glob.toCharArray()) {
			re.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
		}
		return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(name).matches();
	}

	/** Names under rel that contain the criterion (or match it, if it has * or ?); entry names are full paths. */
	private int search(HttpExchange x, String rel, JsonObject req) throws IOException {
		String c = str(req, "criterion") == null ? "" : str(req, "criterion");
		int max = req.has("maxSearchResults") ? req.get("maxSearchResults").getAsInt() : 100;
		String glob = c.matches(".*[*?].*") ? c : "*" + c + "*";
		JsonArray entries = new JsonArray();
		ArrayDeque<String> todo = new ArrayDeque<>(store.children(rel));
		while (!todo.isEmpty() && entries.size() < (max > 0 ? max : 100)) {
			String p = todo.poll();
			if (matches(glob, Store.name(p))) {
				entries.add(store.entry(p, p));
			}
			if (store.file(p).isDirectory()) {
				todo.addAll(store.children(p));
			}
		}
		return send(x, 200, obj("entries", entries));
	}

	private void checkBlacklist(String name) {
		String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "";
		for (String b : settings.get("blacklistedFileExtensions").getAsString().toLowerCase().split(",")) {
			if (!ext.isEmpty() && ext.equals(b.trim().replaceFirst("^\\.", ""))) {
				throw fail(400, "content_blacklist", "Files of type ." + ext + " are not allowed");
			}
		}
	}

	private int upload(HttpExchange x, String rel, Map<String, String> q) throws IOException {
		String name = Store.name(rel);
		Store.checkName(name);
		checkBlacklist(name);
		File f = store.file(rel);
		if (!store.file(Store.parent(rel)).isDirectory()) {
			throw fail(404, "not_found", "No folder " + Store.parent(rel));
		} else if (f.isDirectory()) {
			throw fail(409, "conflict", "A folder has this name: " + rel);
		} else if (f.exists() && q.get("version") == null) {
			throw fail(409, "conflict", "Already exists: " + rel);
		}
		store.checkVersion(rel, q.get("version"));
		boolean existed = f.exists();
		Long mtime = num(q, "mtime");
		if ("optimistic".equals(q.get("type"))) {
			// No body: only done when the stored file already has the given contents.
			if (!existed || !store.hash(f).equalsIgnoreCase(String.valueOf(q.get("hash")))) {
				throw fail(404, "not_found", "No stored copy with hash " + q.get("hash"));
			}
		} else {
			File tmp = File.createTempFile("upload", ".tmp");
			try {
				try (InputStream in = x.getRequestBody()) {
					Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				Long size = num(q, "size");
				if (size != null && size != tmp.length()) {
					throw fail(400, "invalid_request", "Got " + tmp.length() + " bytes, size says " + size);
				}
				long usage = store.usage()[0] - (existed ? f.length() : 0) + tmp.length();
				if (usage > quota(session(x)[0])) {
					throw fail(413, "quota_exceeded", "Storage quota exceeded");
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
			throw fail(403, "permission_denied", "The root folder can't be renamed");
		}
		store.checkVersion(rel, q.get("version"));
		String uri = pathLink(body);
		if (uri == null) {
			throw fail(400, "invalid_request", "No link with rel \"path\" in the body");
		}
		String to = Store.norm(uri);
		Store.checkName(Store.name(to));
		if (from.isFile()) {
			checkBlacklist(Store.name(to));
		}
		if (to.equals(rel)) {
			return send(x, 200, store.entry(rel, null));
		} else if (store.file(to).exists()) {
			throw fail(409, "conflict", "Already exists: " + to);
		} else if (to.startsWith(rel + "/")) {
			throw fail(400, "invalid_path", "Can't move a folder into itself");
		}
		File parent = store.file(Store.parent(to));
		if ("true".equals(q.get("createParents"))) {
			parent.mkdirs();
		}
		if (!parent.isDirectory()) {
			throw fail(404, "not_found", "No folder " + Store.parent(to));
		}
		Files.move(from.toPath(), store.file(to).toPath());
		store.moved(rel, to);
		return send(x, 200, store.entry(to, null));
	}

	/** The uri of the first object with rel "path", wherever it is in the body. */
	private static String pathLink(JsonElement e) {
		if (e.isJsonObject() && "path".equals(str(e.getAsJsonObject(), "rel"))) {
			return str(e.getAsJsonObject(), "uri");
		}
		Iterable<JsonElement> kids = e.isJsonObject() ? e.getAsJsonObject().asMap().values()
				: e.isJsonArray() ? e.getAsJsonArray() : Collections.<JsonElement>emptyList();
		for (JsonElement c : kids) {
			String found = pathLink(c);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private int link(HttpExchange x, String rel, JsonObject req) throws IOException {
		File f = store.existing(rel);
		boolean anonymous = bool(req, "anonymous");
		String permission = str(req, "permission") == null ? "READ_ONLY" : str(req, "permission");
		if (!flag("sharingEnabled") || (anonymous && !flag("publicSharingEnabled"))) {
			throw fail(403, "permission_denied", "Sharing is not enabled");
		} else if (!permission.matches("READ_ONLY|WRITE_ONLY|READ_WRITE|READ_EDIT|READ_WRITE_EDIT")
				|| (permission.contains("WRITE") && f.isFile())) {
			throw fail(400, "sharing_permission_invalid", "Permission " + permission + " not possible here");
		} else if (permission.contains("WRITE") && !flag("uploadSharingEnabled")) {
			throw fail(501, "upload_sharing_not_enabled", "Upload sharing is not enabled");
		} else if (permission.contains("WRITE") && anonymous && !flag("publicUploadSharingEnabled")) {
			throw fail(501, "public_upload_sharing_disabled", "Public upload sharing is disabled");
		} else if (permission.contains("EDIT") && !flag("editSharingEnabled")) {
			throw fail(501, "edit_sharing_not_enabled", "Edit sharing is not enabled");
		}
		Integer lifetime = req.has("lifetime") && !req.get("lifetime").isJsonNull() ? req.get("lifetime").getAsInt() : null;
		if (lifetime == null && !flag("allowLinksWithoutExpiration")) {
			lifetime = settings.get("defaultDaysToShare").getAsInt();
		}
		int maxDays = settings.get("maxDaysToShare").getAsInt();
		if (lifetime != null && (lifetime <= 0 || (maxDays > 0 && lifetime > maxDays))) {
			throw fail(400, "invalid_request", "Links may last 1 to " + maxDays + " days");
		}
		StringBuilder url = new StringBuilder("https://").append(x.getRequestHeaders().getFirst("Host"))
				.append("/link/").append(token());
		for (String seg : rel.substring(Math.min(1, rel.length())).split("/")) {
			url.append('/').append(URLEncoder.encode(seg, StandardCharsets.UTF_8).replace("+", "%20"));
		}
		boolean code = bool(req, "accessCodeRequested")
				|| flag("requireAccessCodeOnAllLinks") || (anonymous && flag("requireAccessCodeOnPublicLinks"));
		return send(x, 200, obj("linkPath", url.toString(), "accessCode", code ? token().substring(0, 8) : null,
				"lifetime", lifetime, "anonymous", anonymous, "permission", permission));
	}
}
