/*
 * Stands in for the app's server: the file store behind /mobile/api/fileSystems. It works on a real
 * folder and describes its files as the client's Entry resource reads them (see StubServer).
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class Store {

	/** A refusal: HTTP status plus the error code RestWrapper maps. */
	static final class Fail extends RuntimeException {
		final int status;
		final String code;

		Fail(int status, String code, String message) {
			super(message);
			this.status = status;
			this.code = code;
		}
	}

	static Fail fail(int status, String code, String message) {
		return new Fail(status, code, message);
	}

	/** A JSON object from key, value pairs; null values are left out. */
	static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			if (kv[i + 1] != null) {
				o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
			}
		}
		return o;
	}

	private static final Gson GSON = new Gson();
	final File root;
	/** Per path: unique id, creation and access time sent by the client. */
	private final Map<String, Object[]> meta = new HashMap<>();
	private final Map<String, String[]> hashes = new HashMap<>();

	Store(File root) throws IOException {
		this.root = root.getCanonicalFile();
		if (!this.root.isDirectory()) {
			throw new IOException("Not a folder: " + root);
		}
	}

	/** "/a//b/" -> "/a/b", root -> "". Refuses "." and ".." segments. */
	static String norm(String path) {
		String p = ("/" + (path == null ? "" : path)).replaceAll("/+", "/");
		if (p.endsWith("/")) {
			p = p.substring(0, p.length() - 1);
		}
		for (String seg : p.split("/")) {
			if (seg.equals(".") || seg.equals("..")) {
				throw fail(400, "invalid_path", "Invalid path " + path);
			}
		}
		return p;
	}

	static String parent(String rel) {
		return rel.substring(0, Math.max(0, rel.lastIndexOf('/')));
	}

	static String name(String rel) {
		return rel.substring(rel.lastIndexOf('/') + 1);
	}

	static void checkName(String name) {
		if (name.isEmpty() || name.equals(".") || name.equals("..") || name.endsWith(".")
				|| name.endsWith(" ") || name.matches(".*[\\\\/:*?\"<>|\\x00-\\x1f].*")) {
			throw fail(400, "invalid_path", "Invalid name " + name);
		}
	}

	File file(String rel) {
		return new File(root, rel);
	}

	File existing(String rel) {
		File f = file(rel);
		if (!f.exists()) {
			throw fail(404, "not_found", "No such file or folder: " + rel);
		}
		return f;
	}

	private Object[] meta(String rel) {
		Object[] m = meta.get(rel);
		if (m == null) {
			m = new Object[]{UUID.randomUUID().toString(), null, null};
			meta.put(rel, m);
		}
		return m;
	}

	void times(String rel, Long ctime, Long atime) {
		Object[] m = meta(rel);
		if (ctime != null) {
			m[1] = ctime;
		}
		if (atime != null) {
			m[2] = atime;
		}
	}

	/** Moves (to != null) or drops the metadata of rel and everything below it. */
	void moved(String from, String to) {
		Map<String, Object[]> moved = new HashMap<>();
		for (String key : new ArrayList<>(meta.keySet())) {
			if (key.equals(from) || key.startsWith(from + "/")) {
				moved.put(to + key.substring(from.length()), meta.remove(key));
			}
		}
		if (to != null) {
			meta.putAll(moved);
		}
	}

	/** SHA-384 of the contents, lower-case hex; cached per modification time and size. */
	String hash(File f) {
		String key = f.lastModified() + ":" + f.length();
		String[] cached = hashes.get(f.getPath());
		if (cached != null && cached[0].equals(key)) {
			return cached[1];
		}
		try (InputStream in = Files.newInputStream(f.toPath())) {
			MessageDigest md = MessageDigest.getInstance("SHA-384");
			byte[] buf = new byte[65536];
			for (int n; (n = in.read(buf)) > 0; ) {
				md.update(buf, 0, n);
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest()) {
				sb.append(String.format("%02x", b));
			}
			hashes.put(f.getPath(), new String[]{key, sb.toString()});
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	void forget(File f) {
		hashes.remove(f.getPath());
	}

	/** Files change version with their contents, folders with their list of children. */
	String version(String rel) {
		File f = existing(rel);
		return f.isDirectory() ? "d" + f.lastModified() : hash(f).substring(0, 24);
	}

	void checkVersion(String rel, String version) {
		if (version != null && file(rel).isFile() && !version.equals(version(rel))) {
			throw fail(409, "conflict", "Stale version " + version + " of " + rel);
		}
	}

	/** The Entry resource (4.4.3 shape, which holds every older one's keys). */
	JsonObject entry(String rel, String shownName) {
		File f = existing(rel);
		boolean dir = f.isDirectory();
		Object[] m = meta(rel);
		BasicFileAttributes attrs;
		boolean writable;
		try {
			attrs = Files.readAttributes(f.toPath(), BasicFileAttributes.class);
			// A folder that is read-only on disk is one the user may only view.
			writable = Files.getPosixFilePermissions(f.toPath()).contains(PosixFilePermission.OWNER_WRITE);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return obj("type", dir ? "DIRECTORY" : "FILE",
				"name", shownName != null ? shownName : rel.isEmpty() ? "/" : name(rel),
				"version", version(rel), "changeTime", f.lastModified(),
				"creationTime", m[1] != null ? m[1] : attrs.creationTime().toMillis(),
				"accessTime", m[2] != null ? m[2] : attrs.lastAccessTime().toMillis(),
				"directoryType", dir ? "DIRECTORY" : null, "size", dir ? null : f.length(),
				"hash", dir ? null : hash(f), "conflict", false, "create", true, "pruned", false,
				"shareLevel", "PRIVATE", "access", writable ? "COLLABORATOR" : "VIEWER", "worm", false, "uniqueId", m[0],
				"parentUniqueId", rel.isEmpty() ? null : meta(parent(rel))[0]);
	}

	List<String> children(String rel) {
		List<String> out = new ArrayList<>();
		String[] names = existing(rel).list();
		if (names != null) {
			for (String n : names) {
				out.add(rel + "/" + n);
			}
		}
		return out;
	}

	/** Bytes under the folder: [size, files, folders]. */
	long[] usage() {
		long[] u = new long[3];
		walk("", u);
		return u;
	}

	private void walk(String rel, long[] u) {
		for (String c : children(rel)) {
			File f = file(c);
			if (f.isDirectory()) {
				u[2]++;
				walk(c, u);
			} else {
				u[0] += f.length();
				u[1]++;
			}
		}
	}

	void delete(String rel) throws IOException {
		File f = file(rel);
		if (f.isDirectory()) {
			for (String c : children(rel)) {
				delete(c);
			}
		}
		Files.delete(f.toPath());
		moved(rel, null);
	}
}
