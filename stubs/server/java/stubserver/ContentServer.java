/*
 * STAND-IN for outside services: the app's content servers (cms/api/books/comics/push.example and any other host:
 * home, lists, pictures, magazines, novels, comics, comments, push, device ids, feedback, short links, article pages,
 * images) and the Sina Weibo (api.weibo.com) and Tencent Weibo (open.t.qq.com) APIs. It runs on 127.0.0.1 in the JVM;
 * start() sets the JVM proxy properties http(s).proxyHost/Port to it, so the app keeps the host names it uses (https:
 * CONNECT tunnel, TLS with the PKCS12 keystore in -Dstub.keystore). Answers are computed from -Dstub.content (default
 * stubs/content.json): "lists" sa -> [id,title,des,{extras}] ({"head":1} marks the list's head), "pics" sa -> [gid,title,
 * des,[[title,des?]...],{extras}], "books" kind -> [id,title,des,{extras, groups:[[id,title,section,[[id,title,pages?]]]]}],
 * "comments", "pushes", "weibo". What is posted (comments, statuses, feedback) is kept in memory and answered after.
 */
package stubserver;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.*;
import javax.imageio.ImageIO;
import javax.net.ssl.*;

/**
 * Unlike the services it imitates, it answers every request in memory from the content file, and
 * everything posted is lost when the JVM ends.
 */
public class ContentServer {
	private static int port;
	private static Map<String, Object> c;
	private static SSLContext ssl;
	private static final Map<String, Map<String, Object>> articles = new HashMap<>(), groups = new HashMap<>(),
			books = new HashMap<>(), chapters = new HashMap<>(), statuses = new HashMap<>();
	private static final List<Object> feedback = new ArrayList<>(), qqPosts = new ArrayList<>();
	private static long nextUid, nextStatus = 4000;

	public static synchronized int start() {
		if (port != 0) {
			return port;
		}
		try {
			load(System.getProperty("stub.content", "stubs/content.json"));
			final ServerSocket ss = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
			port = ss.getLocalPort();
			daemon(() -> {
				while (true) {
					try {
						Socket s = ss.accept();
						daemon(() -> serve(s));
					} catch (IOException e) {
						return;
					}
				}
			});
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		// Every HTTP and HTTPS connection that uses the JVM's default proxy settings now ends
		// here, so no request reaches the real hosts; a path it does not know gets a 404 instead
		// of being forwarded, as a real proxy would do.
		for (String p : new String[] { "http", "https" }) {
			System.setProperty(p + ".proxyHost", "127.0.0.1");
			System.setProperty(p + ".proxyPort", String.valueOf(port));
		}
		return port;
	}

	public static void main(String[] args) throws Exception {
		System.out.println("content server stand-in on 127.0.0.1:" + start());
		Thread.currentThread().join();
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	// content
	@SuppressWarnings("unchecked")
	private static void load(String path) throws IOException {
		String s = new String(java.nio.file.Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
		c = (Map<String, Object>) parse(s, new int[1]);
		nextUid = ((Number) c.get("next_uid")).longValue();
		rows("lists", "id", articles, "sa", new ArrayList<>());
		c.put("pics", rows("pics", "gid", groups, "sa", "pics"));
		c.put("books", rows("books", "id", books, "kind", "groups"));
		for (Map<String, Object> b : maps(c.get("books"))) {
			List<Object> gs = (List<Object>) b.getOrDefault("groups", new ArrayList<>());
			for (int i = 0; i < gs.size(); i++) {
				List<Object> g = (List<Object>) gs.get(i);
				gs.set(i, obj("id", g.get(0), "title", g.get(1), "section", g.get(2), "list", g.get(3)));
				for (Object o : (List<Object>) g.get(3)) {
					List<Object> ch = (List<Object>) o;
					chapters.put((String) ch.get(0), obj("title", ch.get(1), "book", b, "pages", ch.size() > 2 ? ch.get(2) : 0L));
				}
			}
			b.put("groups", gs);
		}
		for (Map<String, Object> st : maps(map(c, "weibo").get("statuses"))) {
			statuses.put(str(st, "id"), st);
		}
	}

	/** Rows [id, title, des, (fourth), {extras}] under content key -> kind become maps, indexed by id; all in order. */
	@SuppressWarnings("unchecked")
	private static List<Object> rows(String key, String id, Map<String, Map<String, Object>> index, String kind, Object fourth) {
		List<Object> all = new ArrayList<>();
		for (Map.Entry<String, Object> e : map(c, key).entrySet()) {
			List<Object> rows = (List<Object>) e.getValue();
			for (int i = 0; i < rows.size(); i++) {
				List<Object> r = (List<Object>) rows.get(i);
				Map<String, Object> a = new LinkedHashMap<>();
				for (Object x : r.subList(3, r.size())) {
					if (x instanceof Map) {
						a.putAll((Map<String, Object>) x);
					} else {
						a.put((String) fourth, x);
					}
				}
				a.putAll(obj(id, r.get(0), "title", r.get(1), "des", r.get(2), kind, e.getKey()));
				rows.set(i, a);
				index.put((String) r.get(0), a);
				all.add(a);
			}
		}
		return all;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> map(Map<String, Object> m, String k) {
		return (Map<String, Object>) m.get(k);
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> maps(Object o) {
		return o == null ? new ArrayList<>() : (List<Map<String, Object>>) o;
	}

	private static String str(Map<String, Object> m, String k) {
		Object o = m.get(k);
		return o == null ? null : String.valueOf(o);
	}

	/** The item's field, else the content's default. */
	private static String dflt(Map<String, Object> m, String k) {
		return or(str(m, k), str(c, k));
	}

	private static String or(String s, String d) {
		return s == null ? d : s;
	}

	@SuppressWarnings("unchecked")
	private static List<Object> comments(Map<String, Object> all, String id) {
		return (List<Object>) all.computeIfAbsent(id, k -> new ArrayList<>());
	}

	private static String ct(String id) {
		return String.valueOf(comments(map(c, "comments"), id).size());
	}

	private static String icon(String id) {
		return "/uploads/" + id + ".jpg";
	}

	private static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			if (kv[i + 1] != null) {
				m.put((String) kv[i], kv[i + 1]);
			}
		}
		return m;
	}

	private static <T> List<T> page(List<T> l, Map<String, String> p, boolean weibo) {
		int count = num(p.get("count"), weibo ? 20 : 8);
		int off = weibo ? (Math.max(1, num(p.get("page"), 1)) - 1) * count : Math.max(0, num(p.get("offset"), 0));
		return off >= l.size() ? new ArrayList<T>() : new ArrayList<T>(l.subList(off, Math.min(l.size(), off + count)));
	}

	private static int num(String s, int d) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return d;
		}
	}

	private static String now(String f) {
		SimpleDateFormat df = new SimpleDateFormat(f, Locale.US);
		df.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		return df.format(new Date());
	}

	// routing
	static final class Reply {
		int status = 200;
		String type = "application/json; charset=utf-8", location;
		byte[] body;

		Reply(int status, String type, Object body) {
			this.status = status;
			if (type != null) {
				this.type = type;
			}
			this.body = body instanceof byte[] ? (byte[]) body
					: (body instanceof String ? (String) body : json(body)).getBytes(StandardCharsets.UTF_8);
		}
	}

	private static Reply ok(Object o) {
		return new Reply(200, null, o);
	}

	private static Reply notFound() {
		return new Reply(404, "text/plain", "not found");
	}

	static synchronized Reply answer(String host, String path, Map<String, String> p) throws IOException {
		if (path.matches("(?i).*\\.(png|jpe?g)")) {
			return new Reply(200, "image/png", png(path));
		}
		if (host.equals("api.weibo.com")) {
			return sina(path, p);
		}
		if (host.equals("open.t.qq.com")) {
			return qq(path, p);
		}
		if (path.endsWith("/api_v2.php")) {
			return api(p);
		}
		if (path.endsWith("/article.php")) {
			return article(p.get("id"), p.get("fontsize"));
		}
		if (path.endsWith("/getdevid_new.php")) {
			return push(p.get("id"));
		}
		if (host.equals("s.example") && find(path.substring(1)) != null) {
			Reply r = new Reply(302, "text/plain", "");
			r.location = c.get("main") + "/article.php?id=" + path.substring(1);
			return r;
		}
		Object page = map(c, "pages").get(path);
		return page == null ? notFound() : new Reply(200, "text/html; charset=utf-8", page);
	}

	private static Reply api(Map<String, String> p) {
		String a = or(p.get("action"), ""), id = p.get("id");
		switch (a) {
		case "home":
			return home(p);
		case "list":
			return list(or(p.get("sa"), ""), p);
		case "piclist": {
			List<Object> l = new ArrayList<>();
			for (Map<String, Object> g : maps(c.get("pics"))) {
				if (g.get("sa").equals(p.get("sa"))) {
					l.add(obj("gid", g.get("gid"), "title", g.get("title"), "icon", icon(str(g, "gid")), "des", g.get("des"),
							"comment_totals", ct(str(g, "gid"))));
				}
			}
			return ok(obj("list", page(l, p, false)));
		}
		case "picture":
			return ok(page(pictures(or(p.get("gid"), "")), p, false));
		case "mags_list":
			return ok(obj("list", page(bookList("zazi"), p, false)));
		case "novel_list":
			return ok(obj("list", page(bookList("xiaoshuo"), p, false)));
		case "cartoon_list":
			return ok(obj("list", page(bookList("manhua"), p, false)));
		case "mag_section_list":
			return ok(obj("list", sections(id, "zazi")));
		case "novel_section_list":
			return ok(obj("list", sections(id, "xiaoshuo")));
		case "cartoon_section_list":
			return ok(obj("list", sections(id, "manhua")));
		case "commentlist": {
			List<Object> all = comments(map(c, "comments"), or(id, "")), l = new ArrayList<>();
			for (Object o : page(all, p, false)) {
				List<?> cm = (List<?>) o;
				l.add(obj("name", cm.get(0), "content", cm.get(1), "adddate", cm.get(2)));
			}
			return ok(obj("totals", String.valueOf(all.size()), "list", l));
		}
		case "wzpl": {
			String text = or(p.get("content"), "").trim();
			boolean blocked = false;
			for (Object w : (List<?>) c.get("blocked")) {
				blocked |= text.contains((String) w);
			}
			if (find(id) == null || text.isEmpty() || blocked) {
				return ok(obj("code", "0", "msg", "评论失败"));
			}
			comments(map(c, "comments"), id).add(0, Arrays.asList(or(p.get("name"), ""), text, now("yyyy-MM-dd HH:mm")));
			return ok(obj("code", "1", "msg", "评论成功"));
		}
		case "sjzb":
			return ok(c.get("sjzb"));
		case "shorturl":
			return find(id) == null ? new Reply(404, null, obj("error", "no such id")) : ok(obj("url", "http://s.example/" + id));
		case "register":
			return ok(obj("uid", String.valueOf(nextUid++)));
		case "feedback":
			if (or(p.get("content"), "").trim().isEmpty()) {
				return ok(obj("code", "0", "msg", "反馈内容为空"));
			}
			feedback.add(obj("content", p.get("content"), "contact", p.get("contact")));
			return ok(obj("code", "1", "msg", "感谢您的反馈"));
		default:
			return notFound();
		}
	}

	/** A content item by id: article, chapter or picture group (title, des, body html), or null. */
	private static Map<String, Object> find(String id) {
		if (id == null) {
			return null;
		}
		if (articles.containsKey(id)) {
			Map<String, Object> a = articles.get(id);
			return obj("title", a.get("title"), "des", a.get("des"), "author", dflt(a, "author"),
					"body", or(str(a, "body"), "<p>" + a.get("des") + "</p>"));
		}
		if (chapters.containsKey(id)) {
			Map<String, Object> ch = chapters.get(id);
			Map<?, ?> b = (Map<?, ?>) ch.get("book");
			return obj("title", ch.get("title"), "des", b.get("title"), "author", b.get("author"),
					"body", "<p>" + b.get("title") + " · " + ch.get("title") + "</p>");
		}
		if (groups.containsKey(id)) {
			Map<String, Object> g = groups.get(id);
			return obj("title", g.get("title"), "des", g.get("des"), "author", g.get("author"), "body", "<p>" + g.get("des") + "</p>");
		}
		return null;
	}

	private static Reply home(Map<String, String> p) {
		List<Object> l = new ArrayList<>();
		for (Object o : (List<?>) c.get("home")) {
			int sug = ((Number) ((List<?>) o).get(0)).intValue();
			String id = (String) ((List<?>) o).get(1);
			if (sug == 0) {
				Map<String, Object> a = articles.get(id);
				l.add(obj("id", id, "title", a.get("title"), "des", a.get("des"), "icon", icon(id), "adddate",
						dflt(a, "date"), "sugfrom", sug, "author", dflt(a, "author"),
						"comment_totals", ct(id)));
			} else if (sug == 1) {
				Map<String, Object> g = groups.get(id);
				l.add(obj("id", id, "title", g.get("title"), "des", g.get("des"), "icon", icon(id), "adddate", c.get("date"),
						"sugfrom", sug, "author", g.get("author"), "comment_totals", ct(id)));
			} else {
				Map<String, Object> b = books.get(id);
				Object st = b.get("status");
				String status = st instanceof String ? (String) st : ((Number) st).intValue() == 0 ? "连载中" : "完结";
				l.add(obj("id", id, "title", b.get("title"), "des", b.get("des"), "icon", icon(id), "adddate", c.get("date"),
						"sugfrom", sug, "author", b.get("author"), "comment_totals", status + "#" + or(str(b, "type"), "") + "#"
								+ or(str(b, "keyword"), "") + "#" + ct(id)));
			}
		}
		List<Object> pg = page(l, p, false);
		return pg.isEmpty() ? ok(c.get("none")) : ok(pg);
	}

	@SuppressWarnings("unchecked")
	private static Reply list(String sa, Map<String, String> p) {
		List<Map<String, Object>> rows = maps(map(c, "lists").get(sa));
		Map<String, Object> out = new LinkedHashMap<>();
		List<Object> l = new ArrayList<>();
		for (Map<String, Object> a : rows) {
			String id = str(a, "id");
			if (a.get("head") != null) {
				if (num(p.get("offset"), 0) <= 0) {
					out.put("head", obj("id", id, "title", a.get("title"), "icon", icon(id), "comment_totals", ct(id)));
				}
			} else {
				l.add(obj("id", id, "title", a.get("title"), "des", a.get("des"), "pubdate", dflt(a, "date"),
						"icon", icon(id), "author", dflt(a, "author"), "comment_totals", ct(id),
						"location", a.get("location"), "start_time", a.get("start_time")));
			}
		}
		out.put("list", page(l, p, false));
		return ok(out);
	}

	private static List<Object> pictures(String gid) {
		List<Object> l = new ArrayList<>();
		Map<String, Object> g = groups.get(gid), ch = chapters.get(gid);
		if (g != null) {
			List<?> pics = (List<?>) g.get("pics");
			for (int i = 0; i < pics.size(); i++) {
				List<?> pic = (List<?>) pics.get(i);
				l.add(obj("title", pic.get(0), "des", pic.size() > 1 ? pic.get(1) : null, "icon",
						"/uploads/" + gid + "_" + (i + 1) + ".jpg", "author", g.get("author"), "comment_totals", ct(gid)));
			}
		} else if (ch != null) {
			for (int i = 1; i <= ((Number) ch.get("pages")).intValue(); i++) {
				l.add(obj("title", ch.get("title") + " " + i, "icon", "/uploads/" + gid + "_" + i + ".jpg", "comment_totals", ct(gid)));
			}
		} else if (articles.containsKey(gid)) {
			Map<String, Object> a = articles.get(gid);
			Matcher m = Pattern.compile("<img src=\"([^\"]+)\"").matcher(or(str(a, "body"), ""));
			while (m.find()) {
				l.add(obj("title", a.get("title"), "des", a.get("des"), "icon", m.group(1)));
			}
		}
		return l;
	}

	private static List<Object> bookList(String kind) {
		List<Object> l = new ArrayList<>();
		for (Map<String, Object> b : maps(c.get("books"))) {
			if (kind.equals(b.get("kind"))) {
				String id = str(b, "id");
				l.add(obj("id", id, "title", b.get("title"), "des", b.get("des"), "update", dflt(b, "date"),
						"icon", icon(id), "author", b.get("author"), "status", b.get("status"), "type", b.get("type"),
						"keyword", b.get("keyword"), "comment_totals", ct(id)));
			}
		}
		return l;
	}

	private static List<Object> sections(String id, String kind) {
		List<Object> l = new ArrayList<>();
		Map<String, Object> b = books.get(or(id, ""));
		if (b != null && kind.equals(b.get("kind"))) {
			for (Map<String, Object> g : maps(b.get("groups"))) {
				List<Object> chs = new ArrayList<>();
				List<?> src = (List<?>) g.get("list");
				for (int i = 0; i < src.size(); i++) {
					String cid = (String) ((List<?>) src.get(i)).get(0);
					chs.add(obj("id", cid, "title", chapters.get(cid).get("title"), "icon", icon(cid), "order", i + 1,
							"comment_totals", comments(map(c, "comments"), cid).size()));
				}
				l.add(obj("id", g.get("id"), "title", g.get("title"), "section", g.get("section"), "list", chs));
			}
		}
		return l;
	}

	private static Reply article(String id, String fontsize) {
		Map<String, Object> a = find(id);
		if (a == null) {
			return notFound();
		}
		String px = "s".equals(fontsize) ? "14px" : "b".equals(fontsize) ? "20px" : "16px";
		return new Reply(200, "text/html; charset=utf-8", "<html><head><meta charset=\"utf-8\"><title>" + a.get("title")
				+ "</title><script>function nightMode(){document.body.style.background='#000';document.body.style.color='#fff'}"
				+ "function dayMode(){document.body.style.background='#fff';document.body.style.color='#000'}"
				+ "window.onload=function(){var m=/fontsize=([smb])/.exec(location.search);"
				+ "if(m)document.body.style.fontSize={s:'14px',m:'16px',b:'20px'}[m[1]]}</script></head>"
				+ "<body style=\"font-size:" + px + "\"><h2>" + a.get("title") + "</h2><p>" + or((String) a.get("author"), "")
				+ "</p>" + a.get("body") + "</body></html>");
	}

	private static Reply push(String last) {
		long n = 0;
		if (last != null && !last.trim().isEmpty()) {
			try {
				n = Long.parseLong(last.trim());
			} catch (NumberFormatException e) {
				return ok(obj("code", 0, "msg", "bad id"));
			}
		}
		List<Object> items = new ArrayList<>();
		for (Object o : (List<?>) c.get("pushes")) {
			List<?> ps = (List<?>) o;
			if (Long.parseLong((String) ps.get(0)) > n && items.size() < ((Number) c.get("push_max")).intValue()) {
				items.add(obj("aid", ps.get(1), "msg", ps.get(2), "id", ps.get(0)));
			}
		}
		return ok(items.isEmpty() ? obj("code", 2) : obj("code", 1, "items", items));
	}

	// Sina / Tencent Weibo
	private static Reply sinaError(int status, int code, String msg) {
		// Real Sina Weibo error bodies also carry a request field naming the called path; these
		// carry only error and error_code.
		return new Reply(status, null, obj("error", msg, "error_code", code));
	}

	private static Reply sina(String path, Map<String, String> p) {
		Map<String, Object> w = map(c, "weibo");
		String token = or(p.get("access_token"), "");
		Object me = map(w, "sina_tokens").get(token);
		switch (path) {
		// Neither this case nor comments/show checks access_token, whereas Sina Weibo's v2 API
		// needs a valid token on every call.
		case "/2/statuses/user_timeline.json": {
			List<Object> l = new ArrayList<>();
			for (Map<String, Object> st : maps(w.get("statuses"))) {
				if (st.get("uid").equals(p.get("uid"))) {
					l.add(status(st));
				}
			}
			return ok(obj("statuses", page(l, p, true), "total_number", l.size()));
		}
		case "/2/comments/show.json": {
			if (!statuses.containsKey(or(p.get("id"), ""))) {
				return sinaError(400, 20101, "target weibo does not exist!");
			}
			List<Object> all = comments(map(w, "comments"), p.get("id")), l = new ArrayList<>();
			for (Object o : page(all, p, true)) {
				List<?> cm = (List<?>) o;
				l.add(obj("text", cm.get(1), "created_at", cm.get(2), "user", obj("screen_name", cm.get(0))));
			}
			return ok(obj("comments", l, "total_number", all.size()));
		}
		// Any HTTP method is accepted here, and the text has no length limit, while Sina Weibo
		// accepts status updates only by POST and limits their length.
		case "/2/statuses/update.json":
		case "/2/statuses/upload_url_text.json": {
			if (me == null) {
				return sinaError(400, 21327, "expired_token");
			}
			String text = or(p.get("status"), "").trim();
			if (text.isEmpty()) {
				return sinaError(400, 20008, "content is null!");
			}
			Map<String, Object> st = obj("id", String.valueOf(nextStatus++), "uid", me, "text", text, "created_at",
					now("EEE MMM dd HH:mm:ss Z yyyy"), "source", "客户端", "pic", p.get("url"));
			maps(w.get("statuses")).add(0, st);
			statuses.put(str(st, "id"), st);
			return ok(status(st));
		}
		case "/2/users/show.json": {
			// Any token of the form stub-<word>-token passes, even one missing from sina_tokens,
			// where Sina Weibo rejects tokens it never issued; with such a token and no uid, me is
			// null and the lookup uses the uid "null".
			if (!token.matches("stub-\\w+-token")) {
				return sinaError(400, 21327, "expired_token");
			}
			String uid = or(p.get("uid"), String.valueOf(me));
			return map(w, "users").containsKey(uid) ? ok(user(uid)) : sinaError(400, 20003, "User does not exists!");
		}
		default:
			return notFound();
		}
	}

	private static Map<String, Object> user(String uid) {
		Map<String, Object> u = map(map(map(c, "weibo"), "users"), uid);
		return obj("id", Long.parseLong(uid), "idstr", uid, "screen_name", u.get("screen_name"),
				"profile_image_url", u.get("profile_image_url"));
	}

	private static Map<String, Object> status(Map<String, Object> st) {
		String id = str(st, "id"), pic = st.get("pic") == null ? null : "http://img.example/";
		Object own = st.get("pic") instanceof String ? st.get("pic") : null; // the address posted with it
		int reposts = 0;
		for (Map<String, Object> o : maps(map(c, "weibo").get("statuses"))) {
			reposts += id.equals(o.get("rt")) ? 1 : 0;
		}
		Map<String, Object> rt = statuses.get(str(st, "rt"));
		return obj("created_at", st.get("created_at"), "id", Long.parseLong(id), "idstr", id, "text", st.get("text"),
				"source", st.get("source"), "comments_count", comments(map(map(c, "weibo"), "comments"), id).size(),
				"reposts_count", reposts, "thumbnail_pic", own != null ? own : pic == null ? null : pic + "thumbnail/" + id + ".jpg",
				"bmiddle_pic", own != null ? own : pic == null ? null : pic + "bmiddle/" + id + ".jpg", "user", user(str(st, "uid")),
				"retweeted_status", rt == null ? null : status(rt));
	}

	private static Reply qq(String path, Map<String, String> p) {
		Map<String, Object> acc = map(map(c, "weibo"), "qq");
		String token = or(p.get("access_token"), "");
		boolean post = path.equals("/api/t/add") || path.equals("/api/t/add_pic_url");
		// Only access_token is checked, whereas Tencent Weibo's OAuth2 calls also need
		// oauth_consumer_key, openid, clientip and oauth_version. Reads accept any stub-shaped
		// token, but posts accept only the configured account's token.
		if (post ? !token.equals(acc.get("token")) : !token.matches("stub-\\w+-token")) {
			return ok(obj("ret", 3, "errcode", 36, "msg", "check sign error"));
		}
		if (path.equals("/api/user/info")) {
			return ok(obj("ret", 0, "errcode", 0, "msg", "ok", "data", obj("name", acc.get("name"), "nick", acc.get("nick"),
					"head", acc.get("head"), "openid", acc.get("openid"))));
		}
		if (post) {
			String text = or(p.get("content"), "").trim();
			if (text.isEmpty()) {
				return ok(obj("ret", 1, "errcode", 4, "msg", "content is empty"));
			}
			qqPosts.add(obj("content", text, "pic_url", p.get("pic_url")));
			return ok(obj("ret", 0, "errcode", 0, "msg", "ok", "data", obj("id", String.valueOf(nextStatus++), "time",
					System.currentTimeMillis() / 1000)));
		}
		return notFound();
	}

	private static byte[] png(String path) throws IOException {
		BufferedImage img = new BufferedImage(48, 36, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 48 * 36; i++) {
			img.setRGB(i % 48, i / 48, path.hashCode() & 0xffffff);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	// HTTP
	private static void serve(Socket so) {
		try (Socket s = so) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			String line = readLine(in);
			if (line == null) {
				return;
			}
			Map<String, String> h = headers(in);
			String[] rl = line.split(" ");
			if ("CONNECT".equals(rl[0])) {
				String host = rl[1].split(":")[0];
				s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				s.getOutputStream().flush();
				// Each tunnelled host is served the certificate from the stub.keystore file rather
				// than its own, so a client accepts it only if it trusts that certificate; the
				// tunnel carries one request and is then closed.
				try (SSLSocket t = (SSLSocket) ssl().getSocketFactory().createSocket(s, host, 443, true)) {
					t.setUseClientMode(false);
					InputStream tin = new BufferedInputStream(t.getInputStream());
					String tl = readLine(tin);
					if (tl != null) {
						handle(tl.split(" "), headers(tin), tin, t.getOutputStream(), host);
					}
				}
			} else {
				handle(rl, h, in, s.getOutputStream(), null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static synchronized SSLContext ssl() throws Exception {
		if (ssl == null) {
			char[] pw = "changeit".toCharArray();
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
				ks.load(in, pw);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pw);
			ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
		}
		return ssl;
	}

	private static void handle(String[] rl, Map<String, String> h, InputStream in, OutputStream out, String host)
			throws IOException {
		String target = rl[1];
		if (target.startsWith("http://") || target.startsWith("https://")) {
			int i = target.indexOf('/', target.indexOf("//") + 2);
			host = target.substring(target.indexOf("//") + 2, i < 0 ? target.length() : i);
			target = i < 0 ? "/" : target.substring(i);
		} else if (host == null) {
			host = or(h.get("host"), "");
		}
		host = host.split(":")[0].toLowerCase(Locale.ROOT);
		int q = target.indexOf('?');
		Map<String, String> p = new HashMap<>();
		if (q >= 0) {
			form(target.substring(q + 1), p);
		}
		String path = q >= 0 ? target.substring(0, q) : target;
		byte[] body = body(in, h);
		if (body.length > 0 && !or(h.get("content-type"), "").contains("json")) {
			form(new String(body, StandardCharsets.UTF_8), p);
		}
		Reply r = answer(host, path, p);
		StringBuilder sb = new StringBuilder("HTTP/1.1 " + r.status + (r.status < 300 ? " OK" : r.status < 400 ? " Found" : " Error")
				+ "\r\nContent-Type: " + r.type + "\r\nContent-Length: " + r.body.length + "\r\nConnection: close\r\n");
		if (r.location != null) {
			sb.append("Location: ").append(r.location).append("\r\n");
		}
		out.write(sb.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
		out.write(r.body);
		out.flush();
	}

	private static void form(String s, Map<String, String> p) throws UnsupportedEncodingException {
		for (String kv : s.split("&")) {
			int e = kv.indexOf('=');
			if (!kv.isEmpty()) {
				p.put(URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), "UTF-8"), e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), "UTF-8"));
			}
		}
	}

	private static Map<String, String> headers(InputStream in) throws IOException {
		Map<String, String> h = new HashMap<>();
		String l;
		while ((l = readLine(in)) != null && !l.isEmpty()) {
			int i = l.indexOf(':');
			if (i > 0) {
				h.put(l.substring(0, i).trim().toLowerCase(Locale.ROOT), l.substring(i + 1).trim());
			}
		}
		return h;
	}

	private static byte[] body(InputStream in, Map<String, String> h) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if ("chunked".equalsIgnoreCase(h.get("transfer-encoding"))) {
			int n;
			while ((n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0) {
				copy(in, out, n);
				readLine(in);
			}
			readLine(in);
		} else {
			copy(in, out, num(h.get("content-length"), 0));
		}
		return out.toByteArray();
	}

	private static void copy(InputStream in, OutputStream out, int n) throws IOException {
		for (int i = 0, b; i < n && (b = in.read()) >= 0; i++) {
			out.write(b);
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int ch;
		while ((ch = in.read()) >= 0 && ch != '\n') {
			b.write(ch);
		}
		if (ch < 0 && b.size() == 0) {
			return null;
		}
		String s = new String(b.toByteArray(), StandardCharsets.UTF_8);
		return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
	}

	// JSON
	private static Object parse(String s, int[] i) {
		while (Character.isWhitespace(s.charAt(i[0]))) {
			i[0]++;
		}
		char ch = s.charAt(i[0]);
		if (ch == '{' || ch == '[') {
			Map<String, Object> m = new LinkedHashMap<>();
			List<Object> l = new ArrayList<>();
			i[0]++;
			while (true) {
				while (Character.isWhitespace(s.charAt(i[0]))) {
					i[0]++;
				}
				char x = s.charAt(i[0]);
				if (x == '}' || x == ']') {
					i[0]++;
					return ch == '{' ? m : l;
				}
				if (x == ',') {
					i[0]++;
				} else if (ch == '{') {
					String k = (String) parse(s, i);
					i[0] = s.indexOf(':', i[0]) + 1;
					m.put(k, parse(s, i));
				} else {
					l.add(parse(s, i));
				}
			}
		}
		if (ch == '"') {
			StringBuilder sb = new StringBuilder();
			for (i[0]++; s.charAt(i[0]) != '"'; i[0]++) {
				char x = s.charAt(i[0]);
				if (x == '\\') {
					x = s.charAt(++i[0]);
					if (x == 'u') {
						x = (char) Integer.parseInt(s.substring(i[0] + 1, i[0] + 5), 16);
						i[0] += 4;
					} else {
						x = x == 'n' ? '\n' : x == 't' ? '\t' : x == 'r' ? '\r' : x == 'b' ? '\b' : x == 'f' ? '\f' : x;
					}
				}
				sb.append(x);
			}
			i[0]++;
			return sb.toString();
		}
		int st = i[0];
		while (i[0] < s.length() && "+-0123456789.eEtruefalsn".indexOf(s.charAt(i[0])) >= 0) {
			i[0]++;
		}
		String w = s.substring(st, i[0]);
		if (w.equals("true") || w.equals("false")) {
			return Boolean.valueOf(w);
		}
		if (w.equals("null")) {
			return null;
		}
		return w.matches("-?\\d+") ? (Object) Long.valueOf(w) : Double.valueOf(w);
	}

	static String json(Object o) {
		if (o instanceof String) {
			StringBuilder sb = new StringBuilder("\"");
			for (char ch : ((String) o).toCharArray()) {
				if (ch == '"' || ch == '\\') {
					sb.append('\\').append(ch);
				} else if (ch < 0x20) {
					sb.append(String.format("\\u%04x", (int) ch));
				} else {
					sb.append(ch);
				}
			}
			return sb.append('"').toString();
		}
		StringBuilder sb = new StringBuilder();
		if (o instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				sb.append(sb.length() == 0 ? "{" : ",").append(json(e.getKey())).append(':').append(json(e.getValue()));
			}
			return sb.length() == 0 ? "{}" : sb.append('}').toString();
		}
		if (o instanceof List) {
			for (Object x : (List<?>) o) {
				sb.append(sb.length() == 0 ? "[" : ",").append(json(x));
			}
			return sb.length() == 0 ? "[]" : sb.append(']').toString();
		}
		return String.valueOf(o);
	}
}
