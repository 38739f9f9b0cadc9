// Stand-in for the app's server: its data, loaded from /server/seed.json, and the answer to each API and chat call.
package server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class Store {

	static final String FILES = "https://api.service.example/files/";
	static final int PAGE = 10;

	/** Session id → phone of the signed-in user; tests may clear it to make the server forget sessions. */
	public final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
	/** The newest version (version_code, version, size, info, remark, file); tests may change it, reset() restores it. */
	public final Map<String, Object> version = new ConcurrentHashMap<String, Object>();
	final Map<String, String> codes = new HashMap<String, String>();
	final Map<String, byte[]> files = new HashMap<String, byte[]>();
	final Map<String, String> devices = new HashMap<String, String>();
	final Set<String> conflicts = new HashSet<String>();
	final List<JSONObject> chat = new ArrayList<JSONObject>();
	final Random random = new SecureRandom();
	JSONObject bureau;
	List<JSONObject> schools, users, groups, notices, replies, messages;
	int seq, uploads;

	interface Json {
		Object of(JSONObject o) throws Exception;
	}

	Store() {
		load();
	}

	synchronized void load() {
		try (InputStream in = Store.class.getResourceAsStream("/server/seed.json")) {
			JSONObject s = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			bureau = s.getJSONObject("bureau");
			schools = list(s, "schools");
			users = list(s, "users");
			groups = list(s, "groups");
			notices = list(s, "notices");
			replies = list(s, "replies");
			messages = list(s, "messages");
			version.clear();
			JSONObject v = s.getJSONObject("version");
			for (Iterator<String> k = v.keys(); k.hasNext();) {
				String key = k.next();
				version.put(key, v.get(key));
			}
			sessions.clear();
			codes.clear();
			files.clear();
			devices.clear();
			conflicts.clear();
			chat.clear();
			seq = 0;
			for (JSONObject u : users)
				if (u.has("portrait"))
					files.put(u.getString("portrait"), png(u.getString("portrait")));
			for (JSONObject n : notices) {
				for (Object name : arr(n, "img"))
					files.put((String) name, png((String) name));
				for (Object a : arr(n, "audio"))
					files.put(((JSONObject) a).getString("file"), amr(((JSONObject) a).getInt("length")));
			}
			byte[] apk = new byte[((Number) version.get("size")).intValue()];
			System.arraycopy(new byte[] { 'P', 'K', 3, 4 }, 0, apk, 0, 4);
			files.put((String) version.get("file"), apk);
		} catch (Exception e) {
			throw new IllegalStateException("seed.json", e);
		}
	}

	synchronized String code(String phone) {
		return codes.get(phone);
	}

	synchronized byte[] file(String name) {
		return files.get(name);
	}

	/** The answer to one call, or null for a path it doesn't know. */
	synchronized JSONObject answer(String path, Map<String, String> p, Map<String, byte[]> f) throws Exception {
		if (path.startsWith("chat/"))
			return chat(path.substring(5), p);
		switch (path) {
		case "bureau/login":
		case "user/login":
			return login(p);
		case "user/logout":
			sessions.remove(p.get("sid"));
			return ans("10000", "已退出", "");
		case "version/getbureau":
			JSONObject v = new JSONObject();
			for (Map.Entry<String, Object> e : version.entrySet())
				v.put(e.getKey(), e.getValue());
			return ans("10000", "", v.put("download", FILES + v.remove("file")));
		case "user/validatephone":
			if (!phone(p.get("phone")))
				return ans("10029", "手机号格式不正确", "");
			return account(p.get("phone")) == null ? ans("10001", "该手机号尚未注册", "") : ans("10002", "手机号已注册", "");
		case "user/verify":
			String ph = p.get("phone_no");
			if (!phone(ph))
				return ans("10029", "手机号格式不正确", "");
			if ("1".equals(p.get("resetpwd")) && account(ph) == null)
				return ans("10001", "该手机号尚未注册", "");
			String c = String.format("%06d", random.nextInt(1000000));
			codes.put(ph, c);
			System.out.println("[sms] " + ph + ": " + c);
			return ans("10000", "验证码已发送", "");
		case "user/validatecaptcha":
			return codeOk(p.get("phone"), p.get("code")) ? ans("10000", "验证成功", "") : ans("10003", "验证码错误", "");
		case "user/find_reset_pwd":
			JSONObject a = account(p.get("phone_no"));
			if (a == null)
				return ans("10001", "该手机号尚未注册", "");
			if (!codeOk(p.get("phone_no"), p.get("verify_code")))
				return ans("10003", "验证码错误", "");
			a.put("password", p.get("password")).remove("first");
			codes.remove(p.get("phone_no"));
			return ans("10020", "密码重置成功", "");
		}
		JSONObject me = find(users, "phone", sessions.get(p.get("sid")));
		if (me == null)
			return ans("10031", "请重新登录", "");
		JSONObject n = find(notices, "notice_id", p.get("notice_id"));
		switch (path) {
		case "policynotice/get":
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (JSONObject x : notices)
				if (me.getString("bureau_id").equals(find(users, "user_id", x.getString("sender")).optString("bureau_id")))
					l.add(x);
			return page(sort(l), p, "14000", x -> notice(x, false));
		case "policynotice/getdetail":
			return n == null ? ans("20005", "该通知已删除", "") : ans("14000", "", notice(n, true));
		case "policynotice/getreply":
			return n == null ? ans("20005", "该通知已删除", "") : page(replies(n, p.get("school_id")), p, "14000", this::reply);
		case "policynotice/reply":
			if (n == null)
				return ans("20005", "该通知已删除", "");
			if (empty(p.get("content")))
				return ans("21005", "回复内容不能为空", "");
			JSONObject to = find(users, "user_id", p.get("user_id_reply"));
			JSONObject r = new JSONObject().put("reply_id", nextId(replies, "reply_id")).put("notice_id", n.getString("notice_id"))
					.put("school_id", to == null ? "" : to.optString("school_id")).put("user_id_send", me.getString("user_id"))
					.put("notice", p.get("content")).put("time", now());
			if (to != null)
				r.put("user_id_reply", to.getString("user_id"));
			replies.add(r);
			return ans("21001", "回复成功", reply(r));
		case "policynotice/deletereply":
			JSONObject d = find(replies, "reply_id", p.get("reply_id"));
			if (d == null || n == null || !d.getString("notice_id").equals(n.getString("notice_id")))
				return ans("20005", "该回复已删除", "");
			String uid = me.getString("user_id");
			if (!uid.equals(d.getString("user_id_send")) && !uid.equals(n.getString("sender")))
				return ans("21003", "无权删除该回复", "");
			replies.remove(d);
			return ans("21002", "删除成功", "");
		case "policynotice/listschool":
			return schools.isEmpty() ? ans("20005", "暂无幼儿园", "") : ans("20004", "", new JSONArray(schools));
		case "policynotice/post":
			return post(me, p, f);
		case "policynotice/getstat":
			return n == null ? ans("20005", "该通知已删除", "") : ans("14000", "", stat(n));
		case "bureau/getchatlist":
			JSONArray cu = new JSONArray();
			for (JSONObject u : users)
				if (u.has("hx_pwd") && me.getString("bureau_id").equals(u.optString("bureau_id")))
					cu.put(user(u));
			return ans("17000", "", cu);
		case "message/get":
			List<JSONObject> m = new ArrayList<JSONObject>();
			for (JSONObject x : messages)
				if (x.getString("receive_id").equals(me.getString("user_id")))
					m.add(x);
			return page(sort(m), p, "20004", this::message);
		case "user/getuserinfo":
			JSONObject u = find(users, "phone", p.get("user_no"));
			return u == null ? ans("10001", "用户不存在", "") : ans("10000", "", user(u));
		case "user/put":
			String k = p.get("k"), val = p.get("v");
			if (empty(val) || !("name".equals(k) || "password".equals(k)))
				return ans("21005", "参数错误", "");
			me.put(k, val);
			if (k.equals("password"))
				me.remove("first");
			return ans("21004", "修改成功", user(me));
		case "user/upload":
			String name = store(p, f, "portrait");
			if (name == null)
				return ans("21005", "没有收到图片", "");
			me.put("portrait", name);
			return ans("21000", "上传成功", user(me));
		}
		return null;
	}

	JSONObject login(Map<String, String> p) throws Exception {
		JSONObject u = account(p.containsKey("user_no") ? p.get("user_no") : p.get("phone_no"));
		if (u == null || !u.has("bureau_id"))
			return ans("10016", "账号不存在", "");
		if (!u.getString("password").equals(p.get("password")))
			return ans("10019", "密码错误", "");
		String sid = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
		sessions.put(sid, u.getString("phone"));
		JSONObject j = user(u).put("sid", sid).put("hx_pwd", u.getString("hx_pwd"));
		return u.optBoolean("first") ? ans("10050", "首次登录，请修改密码", j) : ans("10018", "登录成功", j);
	}

	JSONObject post(JSONObject me, Map<String, String> p, Map<String, byte[]> f) throws Exception {
		if (empty(p.get("title")))
			return ans("14005", "标题不能为空", "");
		JSONArray sch = new JSONArray();
		for (Object id : items(p.get("schools")))
			if (school(String.valueOf(id)) != null)
				sch.put(String.valueOf(id));
		if (sch.length() == 0)
			return ans("14006", "请选择幼儿园", "");
		JSONObject n = new JSONObject().put("notice_id", nextId(notices, "notice_id")).put("title", p.get("title"))
				.put("notice", p.containsKey("content") ? p.get("content") : "").put("type", num(p.get("type"), 0))
				.put("sender", me.getString("user_id")).put("time", now()).put("schools", sch).put("read", new JSONObject());
		JSONArray imgs = new JSONArray(), audios = new JSONArray();
		for (Object name : items(p.get("images"))) {
			String s = store(p, f, (String) name);
			if (s != null)
				imgs.put(s);
		}
		for (Object o : items(p.get("audios"))) {
			String s = store(p, f, ((JSONObject) o).getString("name"));
			if (s != null)
				audios.put(new JSONObject().put("file", s).put("length", ((JSONObject) o).optInt("length")));
		}
		notices.add(n.put("img", imgs).put("audio", audios));
		return ans("14004", "发布成功", notice(n, false));
	}

	JSONObject notice(JSONObject n, boolean detail) throws Exception {
		JSONObject j = new JSONObject();
		for (String k : new String[] { "notice_id", "title", "notice", "type", "time", "sender" })
			j.put(k, n.get(k));
		JSONObject s = find(users, "user_id", n.getString("sender"));
		j.put("sender_id", n.getString("sender")).put("sender", s.getString("name")).put("sender_portrait", url(s.optString("portrait")));
		JSONArray img = new JSONArray(), audio = new JSONArray(), sch = new JSONArray();
		for (Object name : arr(n, "img"))
			img.put(new JSONObject().put("img_url", url((String) name)));
		for (Object o : arr(n, "audio")) {
			String file = ((JSONObject) o).getString("file");
			audio.put(new JSONObject().put("audio_url", url(file)).put("length", ((JSONObject) o).getInt("length")).put("size", files.get(file).length));
		}
		for (Object id : arr(n, "schools"))
			sch.put(new JSONObject().put("school_id", id).put("name", school((String) id).getString("name")));
		JSONObject st = stat(n);
		List<JSONObject> rs = replies(n, null);
		j.put("img", img).put("audio", audio).put("schools", sch).put("reply_count", rs.size())
				.put("numRead", st.getInt("read")).put("numUnread", st.getInt("total") - st.getInt("read"));
		if (detail) {
			JSONArray r = new JSONArray();
			for (int i = 0; i < Math.min(PAGE, rs.size()); i++)
				r.put(reply(rs.get(i)));
			j.put("reply", r);
		}
		return j;
	}

	/** Per kindergarten: type 0 reaches the kindergarten itself, 1 also its teachers, 2 also the parents. */
	JSONObject stat(JSONObject n) throws Exception {
		int type = n.getInt("type"), total = 0, read = 0;
		JSONArray list = new JSONArray();
		for (Object id : arr(n, "schools")) {
			JSONObject s = school((String) id);
			int t = 1 + (type >= 1 ? s.optInt("teachers") : 0) + (type >= 2 ? s.optInt("parents") : 0);
			int r = Math.min(t, n.getJSONObject("read").optInt((String) id));
			list.put(new JSONObject().put("school_id", id).put("name", s.getString("name")).put("total", t).put("read", r));
			total += t;
			read += r;
		}
		return new JSONObject().put("type", type).put("total", total).put("read", read).put("list", list);
	}

	/** Replies to a notice, newest first; only one kindergarten's when schoolId names one. */
	List<JSONObject> replies(JSONObject n, String schoolId) throws Exception {
		boolean one = find(schools, "school_id", schoolId) != null;
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject r : replies)
			if (r.getString("notice_id").equals(n.getString("notice_id")) && (!one || schoolId.equals(r.optString("school_id"))))
				l.add(r);
		return sort(l);
	}

	JSONObject reply(JSONObject r) throws Exception {
		JSONObject j = new JSONObject(r.toString());
		JSONObject s = find(users, "user_id", r.getString("user_id_send")), t = find(users, "user_id", r.optString("user_id_reply"));
		j.put("user_name_send", s.getString("name")).put("send_portrait", url(s.optString("portrait")));
		if (t != null)
			j.put("user_name_reply", t.getString("name"));
		return j;
	}

	JSONObject message(JSONObject m) throws Exception {
		JSONObject j = new JSONObject(m.toString()), s = find(users, "user_id", m.getString("send_id"));
		return j.put("user_name", s.getString("name")).put("portrait", url(s.optString("portrait"))).put("phone", s.getString("phone"));
	}

	JSONObject user(JSONObject u) throws Exception {
		JSONObject j = new JSONObject();
		for (String k : new String[] { "user_id", "phone", "name", "utype", "gender" })
			j.put(k, u.opt(k));
		j.put("portrait", url(u.optString("portrait")));
		if (find(schools, "school_id", u.optString("school_id")) != null)
			j.put("school", school(u.getString("school_id")));
		if (u.has("bureau_id"))
			j.put("bureau", bureau);
		return j;
	}

	JSONObject school(String id) {
		return find(schools, "school_id", id);
	}

	JSONObject chat(String op, Map<String, String> p) throws Exception {
		String me = p.get("username"), dev = p.get("device");
		JSONArray a = new JSONArray();
		switch (op) {
		case "login":
			JSONObject u = find(users, "phone", me);
			if (u == null || !u.optString("hx_pwd").equals(p.get("password")))
				return ans("204", "用户名或密码错误", null);
			String prev = devices.put(me, dev);
			if (prev != null && !prev.equals(dev))
				conflicts.add(me + "/" + prev);
			conflicts.remove(me + "/" + dev);
			return ans("0", "", null);
		case "logout":
			if (dev != null && dev.equals(devices.get(me)))
				devices.remove(me);
			return ans("0", "", null);
		case "contacts":
			JSONObject self = find(users, "phone", me);
			for (JSONObject x : users)
				if (self != null && x.has("hx_pwd") && x != self && self.optString("bureau_id").equals(x.optString("bureau_id")))
					a.put(x.getString("phone"));
			return ans("0", "", a);
		case "groups":
			for (JSONObject g : groups)
				if (member(g, me))
					a.put(g);
			return ans("0", "", a);
		case "send":
			String from = p.get("from"), to = p.get("to"), type = "groupchat".equals(p.get("chatType")) ? "groupchat" : "chat";
			JSONObject target = type.equals("chat") ? find(users, "phone", to) : find(groups, "groupId", to);
			JSONObject sender = find(users, "phone", from);
			if (sender == null || !sender.has("hx_pwd") || target == null || (type.equals("chat") && !target.has("hx_pwd")))
				return ans("205", "收件人不存在", null);
			JSONObject m = new JSONObject().put("msgId", empty(p.get("msgId")) ? "m" + (seq + 1) : p.get("msgId")).put("seq", ++seq)
					.put("from", from).put("to", to).put("chatType", type).put("type", empty(p.get("type")) ? "txt" : p.get("type"))
					.put("length", num(p.get("length"), 0)).put("time", System.currentTimeMillis());
			for (String k : new String[] { "text", "url", "address" })
				m.put(k, p.containsKey(k) ? p.get(k) : "");
			chat.add(m);
			return ans("0", "", m);
		case "poll":
		case "history":
			boolean poll = op.equals("poll");
			int since = num(p.get("since"), 0);
			for (JSONObject x : chat) {
				boolean mine = x.getString("from").equals(me), toMe = x.getString("chatType").equals("chat") ? x.getString("to").equals(me)
						: member(find(groups, "groupId", x.getString("to")), me);
				if (poll ? toMe && !mine && x.getInt("seq") > since : toMe || mine)
					a.put(x);
			}
			JSONObject r = ans("0", "", a);
			return poll ? r.put("seq", seq).put("conflict", conflicts.contains(me + "/" + dev)) : r;
		}
		return null;
	}

	/** Keeps the uploaded part under a new name (its extension kept) and returns that name, or null when there is none. */
	String store(Map<String, String> p, Map<String, byte[]> f, String part) {
		byte[] b = f.get(part);
		if (b == null)
			return null;
		String fn = p.containsKey(part) ? p.get(part) : "";
		String name = "u" + (++uploads) + (fn.lastIndexOf('.') >= 0 ? fn.substring(fn.lastIndexOf('.')).toLowerCase() : ".bin");
		files.put(name, b);
		return name;
	}

	JSONObject page(List<JSONObject> l, Map<String, String> p, String code, Json f) throws Exception {
		int page = Math.max(1, num(p.get("page"), 1));
		JSONArray a = new JSONArray();
		for (int i = (page - 1) * PAGE; i < Math.min(l.size(), page * PAGE); i++)
			a.put(f.of(l.get(i)));
		return a.length() == 0 ? ans("20005", "暂无数据", "") : ans(code, "", a);
	}

	static JSONObject ans(String code, String message, Object data) throws Exception {
		JSONObject j = new JSONObject().put("code", code).put("message", message);
		return data == null ? j : j.put("data", data);
	}

	JSONObject account(String phone) {
		JSONObject u = find(users, "phone", phone);
		return u != null && u.has("password") ? u : null;
	}

	boolean codeOk(String phone, String code) {
		return code != null && code.equals(codes.get(phone));
	}

	static boolean member(JSONObject g, String id) {
		for (Object m : arr(g, "members"))
			if (m.equals(id))
				return true;
		return false;
	}

	static List<JSONObject> sort(List<JSONObject> l) {
		l.sort(Comparator.comparingLong((JSONObject o) -> Long.parseLong(o.optString("time", "0"))).reversed());
		return l;
	}

	static JSONObject find(List<JSONObject> l, String key, String value) {
		if (value != null && !value.isEmpty())
			for (JSONObject o : l)
				if (value.equals(o.optString(key)))
					return o;
		return null;
	}

	static List<JSONObject> list(JSONObject s, String key) throws Exception {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (Object o : arr(s, key))
			l.add((JSONObject) o);
		return l;
	}

	static List<Object> items(String json) throws Exception {
		return arr(new JSONObject().put("a", new JSONArray(empty(json) ? "[]" : json)), "a");
	}

	static List<Object> arr(JSONObject o, String key) {
		List<Object> l = new ArrayList<Object>();
		JSONArray a = o == null ? null : o.optJSONArray(key);
		for (int i = 0; a != null && i < a.length(); i++)
			l.add(a.opt(i));
		return l;
	}

	static String nextId(List<JSONObject> l, String key) {
		int max = 0;
		for (JSONObject o : l)
			max = Math.max(max, num(o.optString(key), 0));
		return String.valueOf(max + 1);
	}

	static int num(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	static boolean empty(String s) {
		return s == null || s.trim().isEmpty();
	}

	static boolean phone(String s) {
		return s != null && s.matches("1\\d{10}");
	}

	static String now() {
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	static String url(String name) {
		return name.isEmpty() || name.startsWith("http") ? name : FILES + name;
	}

	static String mime(String name) {
		return name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg"
				: name.endsWith(".amr") ? "audio/amr" : name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
	}

	/** A 64×64 PNG of one colour picked from the name, so that pictures tell apart. */
	static byte[] png(String name) throws Exception {
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 64 * 64; i++)
			img.setRGB(i % 64, i / 64, name.hashCode() & 0xffffff | 0x404040);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** An AMR-NB file of silent 12.2 kbit/s frames, 50 a second. */
	static byte[] amr(int seconds) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes("#!AMR\n".getBytes(StandardCharsets.ISO_8859_1));
		for (int i = 0; i < seconds * 50; i++) {
			out.write(0x3c);
			out.writeBytes(new byte[31]);
		}
		return out.toByteArray();
	}
}
