/*
 * Stand-in for the app's HTTP service, for tests and the start command. One JDK HttpServer on the
 * loopback address, port 80 (RestClient.PORT), answers every name stubs/hosts maps there: the REST
 * API and the version (service.example), channel logos, markers and avatars (asset.pellavo.com,
 * assets.service.example), the avatar page, translation handed on to apertium, and the media
 * upload hosts (upload.ggpht.com, uploads.youtube.com) with the hosts that serve the media back.
 * State is in memory, seeded from stubs/seed.json in the working directory.
 */
package com.pellavo.stubs;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

public class ServiceStandIn implements HttpHandler {

	private static final int PORT = 80;
	private static final String SEED = "stubs/seed.json";
	private static final String AVATARS = "http://assets.service.example/images/avatars/";
	private static final String PHOTOS = "http://lh3.ggpht.com/photos/";
	private static final String VIDEOS = "http://www.youtube.com/v/";
	private static final String RUNNING = "stubs.service";	// the JVM-wide server, whichever class loader started it

	// Records of the state; field names are the seed's, in lower case with underscores.
	static class Channel { int id; String name, description, color; double hoursAgo, initLat, initLon; int initZoomLevel; boolean active; }
	static class User { int id; String email, password, name, bio, location, website, color, token; Integer yob; Boolean gender; double hoursAgo; long createdAt; }
	static class Post { int id, userId, markerId; String content, address, image; double lat, lon, hoursAgo; long createdAt, updatedAt;
		Set<Integer> likes = new LinkedHashSet<Integer>(), dislikes = new LinkedHashSet<Integer>(), reports = new LinkedHashSet<Integer>(), subscribers = new LinkedHashSet<Integer>(); }
	static class Comment { int id, postId, userId; String content, address; double lat, lon, hoursAgo; long createdAt;
		Set<Integer> likes = new LinkedHashSet<Integer>(), dislikes = new LinkedHashSet<Integer>(), reports = new LinkedHashSet<Integer>(); }
	static class Seed { int version; List<Channel> channels; List<User> users; List<Post> posts; List<Comment> comments; List<int[]> subscriptions; }
	static class Media { String type; byte[] data; Media(String t, byte[] d) { type = t; data = d; } }

	/** An error reply: the status and a message the app shows. */
	@SuppressWarnings("serial") static class Fail extends Exception { final int status; Fail(int s, String m) { super(m); status = s; } }

	private static final Gson GSON = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).disableHtmlEscaping().create();
	private final Seed s;
	private final long start = System.currentTimeMillis();
	private final Map<String, Media> media = new HashMap<String, Media>();
	private int nextPost, nextComment, nextUser, nextMedia = 1;

	ServiceStandIn(Seed seed) {
		s = seed;
		for (User u : s.users) { u.createdAt = ago(u.hoursAgo); nextUser = Math.max(nextUser, u.id); }
		for (Post p : s.posts) {
			p.createdAt = p.updatedAt = ago(p.hoursAgo);
			nextPost = Math.max(nextPost, p.id);
			for (int[] sub : s.subscriptions) if (sub[1] == p.id) p.subscribers.add(sub[0]);	// [user id, post id]
		}
		for (Comment c : s.comments) { c.createdAt = ago(c.hoursAgo); nextComment = Math.max(nextComment, c.id); }
	}

	private long ago(double hours) { return start - (long) (hours * 3600000); }

	/** Starts the server once per JVM (it is kept in the system properties, which every class loader shares). */
	public static synchronized void start() {
		if (System.getProperties().get(RUNNING) != null) return;
		try {
			System.setProperty("java.awt.headless", "true");
			HttpServer hs = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
			InputStreamReader in = new InputStreamReader(new FileInputStream(SEED), StandardCharsets.UTF_8);
			try {
				hs.createContext("/", new ServiceStandIn(GSON.fromJson(in, Seed.class)));
			} finally {
				in.close();
			}
			hs.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "ServiceStandIn"); t.setDaemon(true); return t; }));
			hs.start();
			System.getProperties().put(RUNNING, hs);
		} catch (BindException e) {
			// another process serves the port
		} catch (IOException e) {
			throw new IllegalStateException("Service stand-in cannot start", e);
		}
	}

	/** Stops the server, so that nothing listens; the next start seeds a fresh state. */
	public static synchronized void stop() {
		HttpServer hs = (HttpServer) System.getProperties().remove(RUNNING);
		if (hs != null) hs.stop(0);
	}

	public void handle(HttpExchange x) throws IOException {
		int status = 200;
		String type = "application/json; charset=utf-8";
		byte[] out;
		try {
			Object r = route(x);
			if (r instanceof Media) { type = ((Media) r).type; out = ((Media) r).data; }
			else if (r instanceof String) { type = "text/html; charset=utf-8"; out = ((String) r).getBytes(StandardCharsets.UTF_8); }
			else out = GSON.toJson((JsonElement) r).getBytes(StandardCharsets.UTF_8);	// leaves out nulls, which org.json would read as "null"
		} catch (Exception e) {
			status = e instanceof Fail ? ((Fail) e).status : 500;
			type = "text/plain; charset=utf-8";
			out = (e instanceof Fail ? e.getMessage() : "Server error: " + e).getBytes(StandardCharsets.UTF_8);
		}
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		OutputStream os = x.getResponseBody();
		os.write(out);
		os.close();
	}

	private Object route(HttpExchange x) throws Exception {
		String m = x.getRequestMethod(), path = x.getRequestURI().getPath();
		String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase(Locale.US);
		Map<String, String> q = query(x.getRequestURI().getRawQuery());
		byte[] body = read(x.getRequestBody());
		if (m.equals("GET") && path.equals("/translate.json"))
			return translate(q.get("q"), q.get("to"));
		synchronized (this) {
			if (m.equals("POST") && path.equals("/upload"))
				return upload(host, x.getRequestHeaders().getFirst("Content-Type"), body);
			if (m.equals("GET") && path.startsWith("/images/"))
				return image(path.substring(8), q);
			if (m.equals("GET") && (path.startsWith("/photos/") || path.startsWith("/v/")) && media.containsKey(path))
				return media.get(path);
			if (m.equals("GET") && path.matches("/vi/[^/]+/\\d\\.jpg") && media.containsKey("/v/" + path.split("/")[2]))
				return picture(colour(path.split("/")[2].hashCode()), path.endsWith("/0.jpg") ? 320 : 90, false, "jpg");
			if (path.matches("/users/\\d+/avatar"))
				return avatarPage(Integer.parseInt(path.split("/")[2]), query(m.equals("POST") ? new String(body, StandardCharsets.UTF_8) : null));
			if (!path.endsWith(".json"))
				throw new Fail(404, "Not found: " + path);
			JsonObject in;
			try {
				in = body.length == 0 ? new JsonObject() : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
			} catch (RuntimeException e) {
				throw new Fail(400, "The body is not a JSON object");
			}
			return api(m, path.substring(1, path.length() - 5).split("/"), q, in, caller(x.getRequestHeaders().getFirst("Authorization")));
		}
	}

	private JsonElement api(String m, String[] p, Map<String, String> q, JsonObject in, User me) throws Fail {
		int id = p.length > 1 && p[1].matches("\\d+") ? Integer.parseInt(p[1]) : 0;
		String r = m + " " + p[0] + (p.length > 1 ? "/" + (id > 0 ? "#" : p[1]) : "") + (p.length > 2 ? "/" + p[2] : "");
		switch (r) {
		case "GET version": return json("version", Integer.getInteger("stubs.version", s.version));	// a test may announce a newer one
		case "GET channels": {
			JsonArray a = new JsonArray();
			for (Channel c : s.channels) if (c.active || "true".equals(q.get("all"))) a.add(channel(c));
			return a;
		}
		case "GET posts": return postsInBox(q, me);
		case "POST posts": return createPost(need(me), obj(in, "post"));
		case "GET posts/#": return post(findPost(id), me, true);
		case "DELETE posts/#": {
			Post t = findPost(id);
			own(me, t.userId, "post");
			s.posts.remove(t);
			s.comments.removeIf(c -> c.postId == t.id);
			return post(t, me, false);
		}
		case "GET posts/#/comments": return comments(findPost(id).id);
		case "POST posts/#/comments": return createComment(findPost(id), need(me), obj(in, "comment"));
		case "POST posts/#/likes": case "POST posts/#/dislikes": case "POST posts/#/reports": {
			Post t = findPost(id);
			vote(p[2].equals("likes") ? t.likes : p[2].equals("dislikes") ? t.dislikes : t.reports, t.userId, me, p[2], "post");
			return post(t, me, false);
		}
		case "POST posts/#/subscribe": findPost(id).subscribers.add(need(me).id); return post(findPost(id), me, false);
		case "DELETE posts/#/unsubscribe": findPost(id).subscribers.remove(need(me).id); return post(findPost(id), me, false);
		case "DELETE comments/#": {
			Comment c = findComment(id);
			own(me, c.userId, "comment");
			s.comments.remove(c);
			return comment(c);
		}
		case "POST comments/#/comment_likes": case "POST comments/#/comment_dislikes": case "POST comments/#/comment_reports": {
			Comment c = findComment(id);
			vote(p[2].equals("comment_likes") ? c.likes : p[2].equals("comment_dislikes") ? c.dislikes : c.reports, c.userId, me, p[2].substring(8), "comment");
			return comment(c);
		}
		case "GET comments/forme": return commentsForMe(need(me), q.get("since"));
		case "GET me/my_posts": return list(need(me), t -> t.userId == me.id);
		case "GET me/engaged_posts": return list(need(me), t -> engaged(t, me));
		case "GET me/subscribed_posts": return list(need(me), t -> t.subscribers.contains(me.id));
		case "PUT me/merge": return merge(need(me), obj(in, "from_user"));
		case "POST users": return signUp(obj(in, "user"));
		case "POST users/sign_in": return signIn(obj(in, "user"));
		case "PUT users": return updateUser(need(me), obj(in, "user"));
		case "GET users/#": {
			JsonObject o = user(findUser(id), me, true);
			JsonArray recent = list(me, t -> t.userId == id);
			while (recent.size() > 10) recent.remove(10);
			o.add("recent_posts", recent);
			return o;
		}
		case "GET users/#/posts": findUser(id); return list(me, t -> t.userId == id);
		default: throw new Fail(404, "Not found: " + m + " /" + String.join("/", p));
		}
	}

	// --- JSON of the records ---

	private static String date(long t) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(t));
	}

	/** A JSON object of name, value pairs; null values are left out of the reply. */
	private static JsonObject json(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2)
			o.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : GSON.toJsonTree(kv[i + 1]));
		return o;
	}

	private JsonObject channel(Channel c) {
		return json("id", c.id, "name", c.name, "description", c.description, "created_at", date(ago(c.hoursAgo)),
			"init_lat", c.initLat, "init_lon", c.initLon, "init_zoom_level", c.initZoomLevel, "active", c.active);
	}

	/** Id, name and avatar; full adds the profile, and the email when the caller is that user. */
	private JsonObject user(User u, User me, boolean full) {
		String avatar = AVATARS + u.id + ".png?s=";	// User.getAvatar appends the size
		if (!full) return json("id", u.id, "name", u.name, "avatar", avatar);
		int score = 0;
		for (Post p : s.posts) if (p.userId == u.id) score += p.likes.size() - p.dislikes.size();
		for (Comment c : s.comments) if (c.userId == u.id) score += c.likes.size() - c.dislikes.size();
		return json("id", u.id, "name", u.name, "avatar", avatar, "location", u.location, "website", u.website, "bio", u.bio,
			"yob", u.yob, "gender", u.gender, "score", score, "created_at", date(u.createdAt), "email", u == me ? u.email : null);
	}

	private JsonObject post(Post p, User me, boolean withComments) {
		JsonArray cs = comments(p.id);
		return json("id", p.id, "content", p.content, "address", p.address, "image", p.image, "created_at", date(p.createdAt),
			"updated_at", date(p.updatedAt), "lat", p.lat, "lon", p.lon, "marker_id", p.markerId, "user_id", p.userId,
			"likes_count", p.likes.size(), "dislikes_count", p.dislikes.size(), "reports_count", p.reports.size(), "comments_count", cs.size(),
			"subscribed", me != null && p.subscribers.contains(me.id), "user", user(findUserOrNull(p.userId), null, false),
			"comments", withComments ? cs : null);
	}

	private JsonObject comment(Comment c) {
		return json("id", c.id, "content", c.content, "address", c.address, "created_at", date(c.createdAt), "lat", c.lat, "lon", c.lon,
			"user_id", c.userId, "post_id", c.postId, "comment_likes_count", c.likes.size(), "comment_dislikes_count", c.dislikes.size(),
			"comment_reports_count", c.reports.size(), "user", user(findUserOrNull(c.userId), null, false));
	}

	// --- lookups ---

	private Post findPost(int id) throws Fail {
		for (Post p : s.posts) if (p.id == id) return p;
		throw new Fail(404, "This post does not exist any more");
	}

	private Comment findComment(int id) throws Fail {
		for (Comment c : s.comments) if (c.id == id) return c;
		throw new Fail(404, "This comment does not exist any more");
	}

	private User findUserOrNull(int id) {
		for (User u : s.users) if (u.id == id) return u;
		return null;
	}

	private User findUser(int id) throws Fail {
		User u = findUserOrNull(id);
		if (u == null) throw new Fail(404, "No such user");
		return u;
	}

	/** The user whose token is the Basic auth user name, or null. */
	private User caller(String auth) {
		if (auth == null || !auth.startsWith("Basic ")) return null;
		String token = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":")[0];
		for (User u : s.users) if (token.equals(u.token)) return u;
		return null;
	}

	private static User need(User me) throws Fail {
		if (me == null) throw new Fail(401, "Please sign in first");
		return me;
	}

	private static void own(User me, int owner, String what) throws Fail {
		if (need(me).id != owner) throw new Fail(403, "You can only delete your own " + what);
	}

	private static JsonObject obj(JsonObject in, String key) throws Fail {
		if (!in.has(key) || !in.get(key).isJsonObject()) throw new Fail(400, "Missing " + key);
		return in.getAsJsonObject(key);
	}

	private static String str(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
	}

	private static boolean blank(String v) {
		return v == null || v.trim().length() == 0;
	}

	/** The posts that keep accepts, newest first, as the caller sees them. */
	private JsonArray list(User me, Predicate<Post> keep) {
		List<Post> ps = new ArrayList<Post>(s.posts);
		ps.sort(Comparator.comparingLong((Post p) -> p.createdAt).reversed());
		JsonArray a = new JsonArray();
		for (Post p : ps) if (keep.test(p)) a.add(post(p, me, false));
		return a;
	}

	// --- posts and comments ---

	/** Posts in the box lat1, lon1, lat2, lon2 of channel_id (0: all), made in the last since hours if given. */
	private JsonArray postsInBox(Map<String, String> q, User me) throws Fail {
		final double[] b = new double[6];
		try {
			String[] keys = { "lat1", "lon1", "lat2", "lon2", "channel_id", "since" };
			for (int i = 0; i < 6; i++) b[i] = i == 5 && !q.containsKey("since") ? 0 : Double.parseDouble(q.get(keys[i]));
		} catch (RuntimeException e) {
			throw new Fail(400, "Bad box: lat1, lon1, lat2, lon2 and channel_id are needed");
		}
		final long after = b[5] > 0 ? System.currentTimeMillis() - (long) (b[5] * 3600000) : Long.MIN_VALUE;
		return list(me, p -> p.lat >= Math.min(b[0], b[2]) && p.lat <= Math.max(b[0], b[2]) && p.lon >= Math.min(b[1], b[3])
			&& p.lon <= Math.max(b[1], b[3]) && (b[4] == 0 || p.markerId == b[4]) && p.createdAt >= after);
	}

	/** Others' posts the caller subscribes to or commented on. */
	private boolean engaged(Post p, User me) {
		boolean commented = false;
		for (Comment c : s.comments) commented |= c.postId == p.id && c.userId == me.id;
		return p.userId != me.id && (commented || p.subscribers.contains(me.id));
	}

	private JsonObject createPost(User me, JsonObject in) throws Fail {
		if (blank(str(in, "content")) && str(in, "image") == null) throw new Fail(422, "Content can't be blank");	// a picture or video alone makes a post
		if (!in.has("lat") || !in.has("lon")) throw new Fail(422, "A location is needed");
		Post p = new Post();
		p.id = ++nextPost;
		p.userId = me.id;
		p.markerId = in.has("marker_id") ? in.get("marker_id").getAsInt() : 0;
		p.content = str(in, "content");
		p.address = str(in, "address");
		p.image = str(in, "image");
		p.lat = in.get("lat").getAsDouble();
		p.lon = in.get("lon").getAsDouble();
		// created_at arrives as Date.toString() (org.json writes a Date that way); the time of
		// arrival stands in when it does not parse or lies in the future.
		p.createdAt = System.currentTimeMillis();
		try {
			p.createdAt = Math.min(p.createdAt, new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(str(in, "created_at")).getTime());
		} catch (Exception e) {
			// time of arrival
		}
		p.updatedAt = p.createdAt;
		p.subscribers.add(me.id);
		s.posts.add(p);
		return post(p, me, false);
	}

	private JsonArray comments(int postId) {
		JsonArray a = new JsonArray();
		for (Comment c : s.comments) if (c.postId == postId) a.add(comment(c));
		return a;
	}

	private JsonObject createComment(Post p, User me, JsonObject in) throws Fail {
		if (blank(str(in, "content"))) throw new Fail(422, "Content can't be blank");
		Comment c = new Comment();
		c.id = ++nextComment;
		c.postId = p.id;
		c.userId = me.id;
		c.content = str(in, "content");
		c.address = str(in, "address");
		c.lat = in.has("lat") ? in.get("lat").getAsDouble() : 0;
		c.lon = in.has("lon") ? in.get("lon").getAsDouble() : 0;
		c.createdAt = p.updatedAt = System.currentTimeMillis();
		s.comments.add(c);
		p.subscribers.add(me.id);
		return comment(c);
	}

	/** One vote per user, never on one's own; kind is likes, dislikes or reports. */
	private static void vote(Set<Integer> votes, int owner, User me, String kind, String what) throws Fail {
		if (need(me).id == owner) throw new Fail(403, "You cannot vote on your own " + what);
		if (!votes.add(me.id)) throw new Fail(422, "You have already " + kind.replaceFirst("e?s$", "ed") + " this " + what);
	}

	/** Comments of others on the caller's subscribed posts made after since (yyyyMMddHHmmss and a zone). */
	private JsonArray commentsForMe(User me, String since) throws Fail {
		long t;
		try {
			t = new SimpleDateFormat("yyyyMMddHHmmssz", Locale.US).parse(since.replace(' ', '+')).getTime();
		} catch (Exception e) {
			throw new Fail(400, "Bad since: " + since);
		}
		JsonArray a = new JsonArray();
		for (Comment c : s.comments)
			if (c.userId != me.id && c.createdAt > t && findPost(c.postId).subscribers.contains(me.id)) a.add(comment(c));
		return a;
	}

	// --- users ---

	private User byEmail(String email) {
		for (User u : s.users) if (email != null && email.trim().equalsIgnoreCase(u.email)) return u;
		return null;
	}

	/** The user as its owner sees it, with the token RestClient sends from now on. */
	private JsonObject session(User u) {
		if (u.token == null) u.token = UUID.randomUUID().toString().replace("-", "");
		JsonObject o = user(u, u, true);
		o.addProperty("authentication_token", u.token);
		return o;
	}

	private JsonObject signUp(JsonObject in) throws Fail {
		String email = str(in, "email"), password = str(in, "password"), name = str(in, "name");
		if (blank(email) || !email.contains("@")) throw new Fail(422, "Email is invalid");
		if (password == null || password.length() < 6) throw new Fail(422, "Password is too short (minimum is 6 characters)");
		if (blank(name)) throw new Fail(422, "Name can't be blank");
		if (byEmail(email) != null) throw new Fail(422, "Email has already been taken");
		User u = new User();
		u.id = ++nextUser;
		u.email = email.trim();
		u.password = password;
		u.name = name.trim();
		u.bio = blank(str(in, "bio")) ? null : str(in, "bio");
		u.createdAt = System.currentTimeMillis();
		s.users.add(u);
		return session(u);
	}

	private JsonObject signIn(JsonObject in) throws Fail {
		User u = byEmail(str(in, "email"));
		if (u == null || !u.password.equals(str(in, "password"))) throw new Fail(401, "Wrong email or password");
		return session(u);
	}

	private JsonObject updateUser(User me, JsonObject in) throws Fail {
		String email = str(in, "email"), password = str(in, "password");
		if (!blank(email)) {
			if (!email.contains("@")) throw new Fail(422, "Email is invalid");
			if (byEmail(email) != null && byEmail(email) != me) throw new Fail(422, "Email has already been taken");
			me.email = email.trim();
		}
		if (!blank(password)) {
			if (password.length() < 6) throw new Fail(422, "Password is too short (minimum is 6 characters)");
			if (in.has("password_confirmation") && !password.equals(str(in, "password_confirmation"))) throw new Fail(422, "Password doesn't match confirmation");
			me.password = password;
		}
		if (!blank(str(in, "name"))) me.name = str(in, "name").trim();
		// kept as sent, so a field emptied on the edit screen comes back empty rather than left out
		me.location = str(in, "location");
		me.website = str(in, "website");
		me.bio = str(in, "bio");
		me.yob = str(in, "yob") == null ? null : in.get("yob").getAsInt();
		me.gender = str(in, "gender") == null ? null : in.get("gender").getAsBoolean();
		return user(me, me, true);
	}

	/** Moves an older account's posts, comments, votes and subscriptions to the caller. */
	private JsonObject merge(User me, JsonObject from) throws Fail {
		User old = findUser(from.has("id") ? from.get("id").getAsInt() : 0);
		if (!old.password.equals(str(from, "password"))) throw new Fail(403, "Wrong password for the account to merge");
		if (old == me) return user(me, me, true);
		for (Post p : s.posts) {
			if (p.userId == old.id) p.userId = me.id;
			for (Set<Integer> set : List.of(p.likes, p.dislikes, p.reports, p.subscribers)) if (set.remove(old.id)) set.add(me.id);
		}
		for (Comment c : s.comments) {
			if (c.userId == old.id) c.userId = me.id;
			for (Set<Integer> set : List.of(c.likes, c.dislikes, c.reports)) if (set.remove(old.id)) set.add(me.id);
		}
		s.users.remove(old);
		return user(me, me, true);
	}

	/** The page WebsiteActivity opens: the avatar and colours to pick for it. */
	private String avatarPage(int id, Map<String, String> form) throws Fail {
		User u = findUser(id);
		if (form.containsKey("color")) {
			if (!form.get("color").matches("#[0-9a-fA-F]{6}")) throw new Fail(400, "Bad colour");
			u.color = form.get("color");
		}
		StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Avatar</title></head><body><h3>")
			.append(u.name.replace("&", "&amp;").replace("<", "&lt;")).append("</h3><img src=\"").append(AVATARS).append(id)
			.append(".png?s=96&amp;v=").append(u.color == null ? "" : u.color.substring(1)).append("\" width=\"96\" height=\"96\"><form method=\"post\">");
		for (int i = 0; i < 6; i++) {
			Color c = Color.getHSBColor(i / 6f, 0.7f, 0.85f);
			String hex = String.format("#%06x", c.getRGB() & 0xffffff);
			b.append("<button name=\"color\" value=\"").append(hex).append("\" style=\"background:").append(hex).append(";width:40px;height:40px\"></button>");
		}
		return b.append("</form></body></html>").toString();
	}

	// --- images, media, translation ---

	private static Color colour(int id) {
		return Color.getHSBColor(id * 0.137f % 1, 0.7f, 0.8f);
	}

	private Media image(String path, Map<String, String> q) throws Exception {
		String[] p = path.split("/");
		if (p.length != 2 || !p[1].matches("\\d{1,9}\\.png")) throw new Fail(404, "No image " + path);
		int id = Integer.parseInt(p[1].substring(0, p[1].length() - 4));
		Color c = colour(id);
		for (Channel ch : s.channels) if (ch.id == id && ch.color != null) c = Color.decode(ch.color);
		if (p[0].equals("channel_logos")) return picture(c, 48, false, "png");
		if (p[0].equals("mapmarkers_32")) return picture(c, 32, true, "png");
		if (!p[0].equals("avatars")) throw new Fail(404, "No image " + path);
		User u = findUser(id);
		int size = q.containsKey("s") && q.get("s").matches("\\d{1,3}") ? Math.max(8, Integer.parseInt(q.get("s"))) : 48;
		return picture(u.color == null ? colour(u.id) : Color.decode(u.color), size, false, "png");
	}

	/** A square of one colour, or a disc on a clear ground. */
	private static Media picture(Color c, int size, boolean round, String format) throws IOException {
		BufferedImage img = new BufferedImage(size, size, format.equals("png") ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(c);
		if (round) g.fillOval(0, 0, size, size); else g.fillRect(0, 0, size, size);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, format, out);
		return new Media(format.equals("png") ? "image/png" : "image/jpeg", out.toByteArray());
	}

	/** Keeps an upload and answers its URL: a photo on the ggpht host or a video URL. */
	private Media upload(String host, String type, byte[] data) throws Fail {
		if (data.length == 0) throw new Fail(400, "Nothing uploaded");
		String url = host.equals("upload.ggpht.com") ? PHOTOS + nextMedia++ + ".jpg"
			: host.equals("uploads.youtube.com") ? VIDEOS + "v" + nextMedia++ : null;
		if (url == null) throw new Fail(404, "No upload at " + host);
		media.put(url.substring(url.indexOf('/', 7)), new Media(type == null ? "application/octet-stream" : type, data));
		return new Media("text/plain; charset=utf-8", url.getBytes(StandardCharsets.UTF_8));
	}

	/** Into English (to=en) or Spanish (to=es) through apertium; words it does not know pass unchanged. */
	private static JsonObject translate(String text, String to) throws Exception {
		if (text == null || to == null) throw new Fail(400, "q and to are needed");
		String pair = to.equals("en") ? "spa-eng" : to.equals("es") ? "eng-spa" : null;
		if (pair == null) throw new Fail(422, "No translation into " + to);
		Process pr = new ProcessBuilder("apertium", "-u", pair).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		OutputStream os = pr.getOutputStream();
		os.write(text.getBytes(StandardCharsets.UTF_8));
		os.close();
		String out = new String(read(pr.getInputStream()), StandardCharsets.UTF_8).trim();
		if (!pr.waitFor(20, TimeUnit.SECONDS) || pr.exitValue() != 0) throw new Fail(502, "Translation failed");
		return json("translation", out);
	}

	// --- plumbing ---

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null)
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				if (kv.length() > 0) q.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
						i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
		return q;
	}

	private static byte[] read(InputStream in) throws IOException {
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}
}
