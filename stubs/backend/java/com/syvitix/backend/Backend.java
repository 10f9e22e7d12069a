/*
 * Stand-in for the app's backend server, written from the app's callers (NCNet, NCAuth, NCApi,
 * NCPoll). Plain JDK HttpServer plus org.json. All state lives in one instance: it is loaded from
 * a JSON data file at start, answered from and changed in memory, and never written back.
 *
 * Dates go out as "yyyy-MM-dd HH:mm:ss" wall time in UTC+3, which NCNet.unix() turns back into
 * the right unix time; wall.get.php sends unix seconds 7200 ahead, which NCApi.wallPosts takes
 * off again. Data-file dates use the same text form.
 */
package com.syvitix.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Backend {
	private static final ZoneOffset ZONE = ZoneOffset.ofHours(3);
	private static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final long ONLINE_WINDOW = 300;

	static class User { int id; String login, password, first, last, avatar, status; boolean online; long seen; }
	static class Comment { int id, user; String text; long date; }
	static class Post { int id, user, owner; String text, image; long date; List<Comment> comments = new ArrayList<>(); }
	static class Msg { int id, from, to; String text; long date; boolean read; }
	static class Group { int id, closed; String name, photo; Set<Integer> members = new LinkedHashSet<>(); }

	private final Map<Integer, User> users = new TreeMap<>();
	private final Map<Integer, Set<Integer>> friends = new HashMap<>();
	private final Map<Integer, Set<Integer>> incoming = new HashMap<>();	// to -> from, oldest first
	private final List<Post> posts = new ArrayList<>();
	private final List<Msg> messages = new ArrayList<>();
	private final Map<Integer, Group> groups = new TreeMap<>();
	private final Map<String, Integer> sessions = new HashMap<>();
	private final Map<String, Integer> tokens = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	private int nextPost, nextComment, nextMsg;
	private File files;
	private HttpServer http;

	public static Backend start(File dataFile, int port) throws IOException {
		Backend b = new Backend();
		try {
			b.load(dataFile);
		} catch (JSONException e) {
			throw new IOException("bad data file " + dataFile + ": " + e.getMessage(), e);
		}
		b.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		b.http.createContext("/", b::handle);
		b.http.start();
		return b;
	}

	public void stop() { http.stop(0); }

	public int port() { return http.getAddress().getPort(); }

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: Backend <data.json> [port]");
			System.exit(2);
		}
		Backend b = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		System.out.println("backend listening on http://127.0.0.1:" + b.port() + "/ (data " + args[0] + ")");
	}

	// ---- loading ----

	private void load(File dataFile) throws IOException, JSONException {
		JSONObject d = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
		files = new File(dataFile.getAbsoluteFile().getParentFile(), d.optString("files", "files"));
		JSONArray a = d.optJSONArray("users");
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			User u = new User();
			u.id = o.getInt("id");
			u.login = o.getString("login");
			u.password = o.getString("password");
			u.first = o.optString("first_name", "");
			u.last = o.optString("last_name", "");
			u.avatar = o.optString("avatar", "");
			u.status = o.optString("status", "");
			u.online = o.optBoolean("online", false);
			users.put(u.id, u);
		}
		a = d.optJSONArray("friendships");
		for (int i = 0; a != null && i < a.length(); i++) befriend(a.getJSONArray(i).getInt(0), a.getJSONArray(i).getInt(1));
		a = d.optJSONArray("requests");
		for (int i = 0; a != null && i < a.length(); i++) set(incoming, a.getJSONObject(i).getInt("to")).add(a.getJSONObject(i).getInt("from"));
		a = d.optJSONArray("posts");
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Post p = new Post();
			p.id = o.getInt("id");
			p.user = o.getInt("user_id");
			p.owner = o.optInt("owner_id", p.user);
			p.text = o.optString("text", "");
			p.image = o.optString("image", "");
			p.date = time(o.getString("date"));
			JSONArray c = o.optJSONArray("comments");
			for (int j = 0; c != null && j < c.length(); j++) {
				JSONObject co = c.getJSONObject(j);
				Comment cm = new Comment();
				cm.id = co.getInt("id");
				cm.user = co.getInt("user_id");
				cm.text = co.optString("text", "");
				cm.date = time(co.getString("date"));
				p.comments.add(cm);
				nextComment = Math.max(nextComment, cm.id);
			}
			posts.add(p);
			nextPost = Math.max(nextPost, p.id);
		}
		a = d.optJSONArray("messages");
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Msg m = new Msg();
			m.id = o.getInt("id");
			m.from = o.getInt("from");
			m.to = o.getInt("to");
			m.text = o.optString("text", "");
			m.date = time(o.getString("date"));
			m.read = o.optBoolean("read", true);
			messages.add(m);
			nextMsg = Math.max(nextMsg, m.id);
		}
		messages.sort(Comparator.comparingInt((Msg m) -> m.id));
		a = d.optJSONArray("groups");
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Group g = new Group();
			g.id = o.getInt("id");
			g.name = o.optString("name", "");
			g.photo = o.optString("photo", "");
			g.closed = o.optInt("is_closed", 0);
			JSONArray mem = o.optJSONArray("members");
			for (int j = 0; mem != null && j < mem.length(); j++) g.members.add(mem.getInt(j));
			groups.put(g.id, g);
		}
	}

	private static long time(String s) { return LocalDateTime.parse(s.trim(), FMT).toEpochSecond(ZONE); }

	private static String date(long t) { return LocalDateTime.ofInstant(Instant.ofEpochSecond(t), ZONE).format(FMT); }

	private static long now() { return System.currentTimeMillis() / 1000L; }

	private static Set<Integer> set(Map<Integer, Set<Integer>> m, int k) { return m.computeIfAbsent(k, x -> new LinkedHashSet<>()); }

	private void befriend(int a, int b) { set(friends, a).add(b); set(friends, b).add(a); }

	private boolean online(User u) { return u.online || now() - u.seen < ONLINE_WINDOW; }

	private static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

	private String token() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02x", x));
		return sb.toString();
	}

	// ---- HTTP plumbing ----

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/dashboard/avatars/")) { file(ex, "avatars", path.substring(19)); return; }
			if (path.startsWith("/dashboard/uploads/")) { file(ex, "uploads", path.substring(19)); return; }
			Map<String, String> p = params(ex);
			JSONObject r;
			if (path.equals("/api/index.php")) r = index(ex, p);
			else if (path.equals("/api/counters.php")) r = counters(session(ex));
			else if (path.equals("/dashboard/comment.php")) r = comment(session(ex), p);
			else if (path.equals("/api/token.php")) r = issueToken(p);
			else if (path.equals("/api/router.php")) r = router(ex, p);
			else if (path.equals("/api/users.get.php")) r = usersGet(p);
			else if (path.equals("/api/wall.get.php")) r = wallGet(p);
			else if (path.equals("/api/execute.php")) r = execute(p);
			else { send(ex, 404, new JSONObject().put("error", "not found")); return; }
			send(ex, 200, r);
		} catch (Exception e) {
			e.printStackTrace();
			byte[] b = "{\"error\":\"internal error\"}".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(500, b.length);
			ex.getResponseBody().write(b);
		} finally {
			ex.close();
		}
	}

	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		decode(ex.getRequestURI().getRawQuery(), p);
		if ("POST".equals(ex.getRequestMethod())) {
			InputStream in = ex.getRequestBody();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			in.transferTo(bos);
			decode(bos.toString(StandardCharsets.UTF_8), p);
		}
		return p;
	}

	private static void decode(String s, Map<String, String> p) {
		if (s == null || s.isEmpty()) return;
		for (String kv : s.split("&")) {
			int eq = kv.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), StandardCharsets.UTF_8);
			p.put(k, eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	private static int num(Map<String, String> p, String k, int def) {
		try { return Integer.parseInt(p.get(k).trim()); } catch (Exception e) { return def; }
	}

	private static void send(HttpExchange ex, int code, JSONObject o) throws IOException {
		byte[] b = o.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(code, b.length);
		ex.getResponseBody().write(b);
	}

	private void file(HttpExchange ex, String dir, String name) throws IOException, JSONException {
		File f = new File(new File(files, dir), name);
		if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")) f = null;
		// Users without a picture come as default.jpg; any missing avatar gets the shipped default.
		if ((f == null || !f.isFile()) && dir.equals("avatars")) f = new File(new File(files, dir), "default.png");
		if (f == null || !f.isFile()) { send(ex, 404, new JSONObject().put("error", "not found")); return; }
		String n = f.getName().toLowerCase();
		ex.getResponseHeaders().set("Content-Type", n.endsWith(".png") ? "image/png" : n.endsWith(".gif") ? "image/gif" : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream");
		byte[] b = Files.readAllBytes(f.toPath());
		ex.sendResponseHeaders(200, b.length);
		try (OutputStream os = ex.getResponseBody()) { os.write(b); }
	}

	/** The user of the PHPSESSID cookie (several Cookie headers may come), or null. */
	private User session(HttpExchange ex) {
		List<String> hs = ex.getRequestHeaders().get("Cookie");
		if (hs == null) return null;
		for (String h : hs) for (String c : h.split(";")) {
			c = c.trim();
			if (!c.startsWith("PHPSESSID=")) continue;
			Integer uid = sessions.get(c.substring(10));
			if (uid != null && users.containsKey(uid)) {
				User u = users.get(uid);
				u.seen = now();
				return u;
			}
		}
		return null;
	}

	private User tokenUser(Map<String, String> p) {
		Integer uid = tokens.get(p.get("access_token"));
		return uid == null ? null : users.get(uid);
	}

	private static JSONObject apiError(int code, String msg) throws JSONException {
		return new JSONObject().put("error", new JSONObject().put("error_code", code).put("error_msg", msg));
	}

	private static JSONObject fail(String msg) throws JSONException { return new JSONObject().put("success", false).put("error", msg); }

	private static JSONObject notLoggedIn() throws JSONException { return new JSONObject().put("error", "not logged in"); }

	private User login(Map<String, String> p) {
		String login = p.getOrDefault("username", "");
		for (User u : users.values()) if (u.login.equalsIgnoreCase(login) && u.password.equals(p.get("password"))) return u;
		return null;
	}

	// ---- session endpoints ----

	private JSONObject index(HttpExchange ex, Map<String, String> p) throws JSONException {
		String action = p.getOrDefault("action", "");
		if (action.equals("login")) {
			User u = login(p);
			if (u == null) return fail("invalid username or password");
			String sid = token();
			sessions.put(sid, u.id);
			u.seen = now();
			ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + sid + "; path=/");
			return new JSONObject().put("success", true).put("user", new JSONObject().put("id", u.id).put("username", u.login).put("first_name", u.first).put("last_name", u.last).put("avatar", u.avatar));
		}
		User me = session(ex);
		if (me == null) return notLoggedIn();
		switch (action) {
		case "get_posts": return getPosts(me, p);
		case "create_post": return createPost(me, p);
		case "get_profile": return getProfile(me, p);
		case "get_user_status": {
			User u = users.get(num(p, "user_id", 0));
			if (u == null) return fail("user not found");
			return new JSONObject().put("user_id", u.id).put("online", online(u));
		}
		case "get_friends": {
			JSONArray a = new JSONArray();
			for (int id : set(friends, me.id)) a.put(brief(users.get(id)).put("online", online(users.get(id))));
			return new JSONObject().put("friends", a);
		}
		case "search_users": {
			String q = p.getOrDefault("query", "").trim().toLowerCase();
			JSONArray a = new JSONArray();
			if (q.length() > 0) for (User u : users.values()) {
				if (u.id != me.id && (u.login.toLowerCase().contains(q) || (u.first + " " + u.last).toLowerCase().contains(q) || (u.last + " " + u.first).toLowerCase().contains(q)))
					a.put(brief(u).put("username", u.login));
			}
			return new JSONObject().put("users", a);
		}
		case "get_dialogs": return getDialogs(me);
		case "get_messages": return getMessages(me, p);
		case "send_message": return sendMessage(me, p);
		case "get_post_comments": return getComments(p);
		default: return fail("unknown action");
		}
	}

	private JSONObject brief(User u) throws JSONException { return new JSONObject().put("id", u.id).put("first_name", u.first).put("last_name", u.last).put("avatar", u.avatar); }

	private Post post(int id) {
		for (Post p : posts) if (p.id == id) return p;
		return null;
	}

	private List<Post> newestFirst(java.util.function.Predicate<Post> f) {
		List<Post> l = new ArrayList<>();
		for (Post p : posts) if (f.test(p)) l.add(p);
		l.sort(Comparator.comparingLong((Post p) -> p.date).thenComparingInt(p -> p.id).reversed());
		return l;
	}

	/** News feed: posts written by the user or by a friend, newest first. */
	private JSONObject getPosts(User me, Map<String, String> p) throws JSONException {
		Set<Integer> who = new LinkedHashSet<>(set(friends, me.id));
		who.add(me.id);
		List<Post> l = newestFirst(x -> who.contains(x.user));
		int off = Math.max(0, num(p, "offset", 0)), lim = Math.max(1, Math.min(100, num(p, "limit", 20)));
		JSONArray a = new JSONArray();
		for (int i = off; i < l.size() && i < off + lim; i++) {
			Post x = l.get(i);
			User u = users.get(x.user);
			a.put(new JSONObject().put("id", x.id).put("user_id", x.user).put("owner_id", x.owner).put("message", esc(x.text)).put("date", date(x.date))
					.put("comment_count", x.comments.size()).put("image", x.image).put("first_name", u.first).put("last_name", u.last).put("avatar", u.avatar));
		}
		return new JSONObject().put("posts", a);
	}

	private JSONObject createPost(User me, Map<String, String> p) throws JSONException {
		String text = p.getOrDefault("message", "");
		if (text.trim().isEmpty()) return fail("empty message");
		Post x = new Post();
		x.id = ++nextPost;
		x.user = x.owner = me.id;
		x.text = text;
		x.image = "";
		x.date = now();
		posts.add(x);
		return new JSONObject().put("success", true).put("post_id", x.id);
	}

	private JSONObject getProfile(User me, Map<String, String> p) throws JSONException {
		User u = p.containsKey("id") ? users.get(num(p, "id", 0)) : me;
		if (u == null) return fail("user not found");
		int count = 0;
		for (Post x : posts) if (x.owner == u.id) count++;
		return new JSONObject().put("profile", brief(u).put("username", u.login).put("status", u.status).put("online", online(u))
				.put("friends_count", set(friends, u.id).size()).put("posts_count", count));
	}

	private JSONObject getDialogs(User me) throws JSONException {
		Map<Integer, Msg> last = new HashMap<>();
		Map<Integer, Integer> unread = new HashMap<>();
		for (Msg m : messages) {
			if (m.from != me.id && m.to != me.id) continue;
			int other = m.from == me.id ? m.to : m.from;
			last.put(other, m);
			if (m.to == me.id && !m.read) unread.merge(other, 1, Integer::sum);
		}
		List<Integer> order = new ArrayList<>(last.keySet());
		order.sort(Comparator.comparingInt((Integer o) -> last.get(o).id).reversed());
		JSONArray a = new JSONArray();
		for (int o : order) {
			User u = users.get(o);
			if (u == null) continue;
			Msg m = last.get(o);
			a.put(brief(u).put("last_message", esc(m.text)).put("last_message_time", date(m.date)).put("unread_count", unread.getOrDefault(o, 0)));
		}
		return new JSONObject().put("dialogs", a);
	}

	/** The newest `limit` messages with that user, oldest first; fetching marks the incoming ones read. */
	private JSONObject getMessages(User me, Map<String, String> p) throws JSONException {
		int with = num(p, "with_user_id", 0), lim = Math.max(1, Math.min(200, num(p, "limit", 50)));
		if (!users.containsKey(with)) return fail("user not found");
		List<Msg> l = new ArrayList<>();
		for (Msg m : messages) if ((m.from == me.id && m.to == with) || (m.from == with && m.to == me.id)) l.add(m);
		JSONArray a = new JSONArray();
		for (Msg m : l.subList(Math.max(0, l.size() - lim), l.size())) {
			a.put(new JSONObject().put("id", m.id).put("from_user_id", m.from).put("to_user_id", m.to).put("message", esc(m.text))
					.put("created_at", date(m.date)).put("is_read", m.read).put("file_path", "").put("file_name", ""));
			if (m.to == me.id) m.read = true;
		}
		return new JSONObject().put("messages", a);
	}

	private JSONObject sendMessage(User me, Map<String, String> p) throws JSONException {
		int to = num(p, "to_user_id", 0);
		String text = p.getOrDefault("message", "");
		if (to == me.id || !users.containsKey(to)) return fail("recipient not found");
		if (text.trim().isEmpty()) return fail("empty message");
		Msg m = new Msg();
		m.id = ++nextMsg;
		m.from = me.id;
		m.to = to;
		m.text = text;
		m.date = now();
		messages.add(m);
		return new JSONObject().put("success", true).put("message_id", m.id);
	}

	private JSONObject getComments(Map<String, String> p) throws JSONException {
		Post x = post(num(p, "post_id", 0));
		if (x == null) return fail("post not found");
		int off = Math.max(0, num(p, "offset", 0)), lim = num(p, "limit", Integer.MAX_VALUE);
		JSONArray a = new JSONArray();
		for (int i = off; i < x.comments.size() && i - off < lim; i++) {
			Comment c = x.comments.get(i);
			User u = users.get(c.user);
			a.put(new JSONObject().put("id", c.id).put("user_id", c.user).put("message", esc(c.text)).put("created_at", date(c.date))
					.put("first_name", u.first).put("last_name", u.last).put("avatar", u.avatar));
		}
		return new JSONObject().put("comments", a).put("count", x.comments.size());
	}

	private JSONObject comment(User me, Map<String, String> p) throws JSONException {
		if (me == null) return notLoggedIn();
		Post x = post(num(p, "post_id", 0));
		String text = p.getOrDefault("message", "");
		if (x == null) return fail("post not found");
		if (text.trim().isEmpty()) return fail("empty comment");
		Comment c = new Comment();
		c.id = ++nextComment;
		c.user = me.id;
		c.text = text;
		c.date = now();
		x.comments.add(c);
		return new JSONObject().put("success", true).put("comment_id", c.id);
	}

	private JSONObject counters(User me) throws JSONException {
		if (me == null) return notLoggedIn();
		int unread = 0;
		for (Msg m : messages) if (m.to == me.id && !m.read) unread++;
		return new JSONObject().put("messages", unread).put("friends", set(incoming, me.id).size());
	}

	// ---- token endpoints ----

	private JSONObject issueToken(Map<String, String> p) throws JSONException {
		if (!"password".equals(p.get("grant_type"))) return new JSONObject().put("error", "unsupported_grant_type");
		User u = login(p);
		if (u == null) return new JSONObject().put("error", "invalid_grant").put("error_description", "invalid username or password");
		String t = token();
		tokens.put(t, u.id);
		return new JSONObject().put("access_token", t).put("token_type", "bearer").put("user_id", u.id);
	}

	private JSONObject router(HttpExchange ex, Map<String, String> p) throws JSONException {
		User me = tokenUser(p);
		if (me == null) return apiError(5, "invalid access token");
		String method = p.getOrDefault("method", "");
		int uid = num(p, "user_id", 0);
		Set<Integer> mine = set(friends, me.id), in = set(incoming, me.id);
		if (method.equals("friends.getRequests")) {
			String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/dashboard/avatars/";
			JSONArray a = new JSONArray();
			for (int id : in) {
				User u = users.get(id);
				a.put(brief(u).put("avatar", base + (u.avatar.isEmpty() ? "default.png" : u.avatar)));
			}
			return new JSONObject().put("response", new JSONObject().put("count", a.length()).put("items", a));
		}
		if (method.equals("friends.acceptRequest")) {
			if (uid == me.id || !users.containsKey(uid)) return new JSONObject().put("error", "user not found");
			if (mine.contains(uid)) return new JSONObject().put("error", "already friends");
			String status;
			if (in.remove(uid)) {
				befriend(me.id, uid);
				status = "accepted";
			} else {
				// No request from them: this becomes our request to them.
				set(incoming, uid).add(me.id);
				status = "sent";
			}
			return new JSONObject().put("response", new JSONObject().put("success", true).put("status", status));
		}
		if (method.equals("friends.rejectRequest")) {
			String status;
			if (in.remove(uid)) status = "rejected";
			else if (mine.remove(uid)) { set(friends, uid).remove(me.id); status = "unfriended"; }
			else if (set(incoming, uid).remove(me.id)) status = "cancelled";
			else return new JSONObject().put("error", "no such request or friend");
			return new JSONObject().put("response", new JSONObject().put("success", true).put("status", status));
		}
		return apiError(3, "unknown method: " + method);
	}

	private JSONObject usersGet(Map<String, String> p) throws JSONException {
		User me = tokenUser(p);
		if (me == null) return apiError(5, "invalid access token");
		String uids = p.getOrDefault("uids", "").trim();
		JSONArray a = new JSONArray();
		for (String s : (uids.isEmpty() ? String.valueOf(me.id) : uids).split(",")) {
			User u;
			try { u = users.get(Integer.parseInt(s.trim())); } catch (NumberFormatException e) { continue; }
			if (u != null) a.put(new JSONObject().put("id", u.id).put("first_name", u.first).put("last_name", u.last).put("photo", u.avatar).put("online", online(u) ? 1 : 0));
		}
		return new JSONObject().put("response", a);
	}

	/** Wall of user owner_id, or of group -owner_id; newest first. */
	private JSONObject wallGet(Map<String, String> p) throws JSONException {
		User me = tokenUser(p);
		if (me == null) return apiError(5, "invalid access token");
		int owner = num(p, "owner_id", me.id);
		if (owner > 0 ? !users.containsKey(owner) : !groups.containsKey(-owner)) return apiError(100, "invalid owner_id");
		List<Post> l = newestFirst(x -> x.owner == owner);
		int off = Math.max(0, num(p, "offset", 0)), cnt = Math.max(0, Math.min(100, num(p, "count", 20)));
		JSONArray items = new JSONArray(), profiles = new JSONArray();
		Set<Integer> seen = new LinkedHashSet<>();
		for (int i = off; i < l.size() && i < off + cnt; i++) {
			Post x = l.get(i);
			items.put(new JSONObject().put("id", x.id).put("owner_id", x.owner).put("from_id", x.user).put("text", esc(x.text)).put("date", x.date + 7200)
					.put("comments", new JSONObject().put("count", x.comments.size())));
			if (seen.add(x.user)) {
				User u = users.get(x.user);
				profiles.put(new JSONObject().put("id", u.id).put("first_name", u.first).put("last_name", u.last).put("photo", u.avatar).put("online", online(u) ? 1 : 0));
			}
		}
		return new JSONObject().put("response", new JSONObject().put("count", l.size()).put("items", items).put("profiles", profiles));
	}

	private JSONObject execute(Map<String, String> p) throws JSONException {
		User me = tokenUser(p);
		if (me == null) return apiError(5, "invalid access token");
		if (!"groups.get".equals(p.get("method"))) return apiError(3, "unknown method: " + p.get("method"));
		// Every group is listed (the app looks groups up by id here), members' own first.
		List<Group> l = new ArrayList<>(groups.values());
		l.sort(Comparator.comparing((Group g) -> !g.members.contains(me.id)));
		JSONArray a = new JSONArray();
		int cnt = Math.max(0, Math.min(1000, num(p, "count", 100)));
		for (int i = 0; i < l.size() && i < cnt; i++) {
			Group g = l.get(i);
			a.put(new JSONObject().put("id", g.id).put("name", g.name).put("photo_50", g.photo).put("photo_100", g.photo)
					.put("is_closed", g.closed).put("is_member", g.members.contains(me.id) ? 1 : 0).put("members_count", g.members.size()));
		}
		return new JSONObject().put("response", new JSONObject().put("count", groups.size()).put("items", a));
	}
}
