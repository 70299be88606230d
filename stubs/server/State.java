// Stand-in replacement of the app's backend server (the real one can't be had): all its in-memory state,
// the seed loading from seed.json and img/, and the record views (JSON) that the replies are built from.
package server;

import static java.nio.charset.StandardCharsets.UTF_8;
import static server.HutuServer.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

final class State {
	static final long FIRST = 9999999999999L;
	static final long DAY = 86400000L;
	static final long SMS_TTL = 10 * 60 * 1000L;
	static final long TOKEN_TTL = 30 * DAY;
	static final int PRAISES_PER_HOUR = 30;

	static final class User {
		long id, createTime, latitude, longitude, lbsTime;
		String loginType, loginId, password, nickname, avatarMd5 = "", address = "";
	}
	static final class Session { String accessToken, pushAccessToken; long userId, expiredTime; }
	static final class Topic { long id, createTime; int orderPoint; String title, description, bulletin, bannerMd5 = ""; }
	static final class Picture {
		long id, userId, topicId, createTime;
		int hotBase;
		boolean deleted;
		String description, image;
		final Map<Long, Long> praises = new LinkedHashMap<>(), favorites = new LinkedHashMap<>(); // userId -> time
		final Set<Long> reports = new HashSet<>();
	}
	static final class Comment { long id, pictureId, userId, targetUserId, createTime; String content; boolean deleted; }
	static final class Message { long id, ownerId, authorId, targetUserId, replyId, createTime; String content; boolean isNew; }
	static final class Ad { String md5, title; long clicks, shows; }
	static final class SmsCode { String code; long expiry; }
	static final class PushBinding { String pushUserId; long userId; final List<JSONObject> pending = new ArrayList<>(); }
	static final class Page<T> { List<T> items; long next; }

	final Map<String, Long> clients = new HashMap<>();                 // clientToken -> expiry
	final Map<Long, User> users = new LinkedHashMap<>();
	final Map<String, Session> sessions = new HashMap<>();
	final Map<String, SmsCode> smsCodes = new HashMap<>();              // mobile -> last code sent
	final Map<Long, Topic> topics = new LinkedHashMap<>();
	final Map<Long, Picture> pictures = new LinkedHashMap<>();
	final Map<Long, Comment> comments = new LinkedHashMap<>();
	final Map<Long, Message> messages = new LinkedHashMap<>();
	final Map<Long, Map<Long, long[]>> follows = new HashMap<>();       // follower -> followee -> {since, lastSeen}
	final Map<Long, Map<Long, long[]>> favTopics = new HashMap<>();     // user -> topic -> {since, lastSeen}
	final Map<Long, Deque<Long>> praiseTimes = new HashMap<>();
	final List<String> splashes = new ArrayList<>();
	final List<Ad> leftAds = new ArrayList<>(), floatAds = new ArrayList<>();
	final Map<String, PushBinding> push = new LinkedHashMap<>();        // push channelId -> binding
	final Map<String, byte[]> images = new HashMap<>();                 // md5 -> original bytes
	final List<String> avatarPool = new ArrayList<>();
	private final Map<String, byte[]> scaled = new HashMap<>();
	final SecureRandom random = new SecureRandom();
	int floatAdTimes;
	String baseUrl = "";
	private long nextId = 1000, lastTime;

	State(File dir) throws IOException {
		JSONObject seed = JSON.parseObject(new String(Files.readAllBytes(new File(dir, "seed.json").toPath()), UTF_8));
		File img = new File(dir, "img");
		long now = System.currentTimeMillis();
		for (Object o : seed.getJSONArray("topics")) {
			JSONObject j = (JSONObject) o;
			Topic t = new Topic();
			t.id = j.getLongValue("topicId");
			t.title = j.getString("title");
			t.description = j.getString("description");
			t.bulletin = j.getString("bulletin");
			t.orderPoint = j.getIntValue("orderPoint");
			t.createTime = now - j.getLongValue("daysAgo") * DAY;
			if (j.containsKey("banner"))
				t.bannerMd5 = load(img, j.getString("banner"));
			topics.put(t.id, t);
		}
		for (Object o : seed.getJSONArray("users")) {
			JSONObject j = (JSONObject) o;
			User u = new User();
			u.id = j.getLongValue("userId");
			u.loginType = "mobile";
			u.loginId = j.getString("mobile");
			u.password = md5(md5(j.getString("password")));
			u.nickname = j.getString("nickname");
			u.avatarMd5 = load(img, j.getString("avatar"));
			avatarPool.add(u.avatarMd5);
			u.createTime = now - j.getLongValue("daysAgo") * DAY;
			u.latitude = j.getLongValue("latitude");
			u.longitude = j.getLongValue("longitude");
			u.address = j.getString("address");
			u.lbsTime = u.latitude != 0 ? now - u.id * 3600000L : 0;
			users.put(u.id, u);
		}
		int n = 0;
		for (Object o : seed.getJSONArray("follows")) {
			JSONArray a = (JSONArray) o;
			long since = now - (++n) * 60000L;
			follows.computeIfAbsent(a.getLongValue(0), k -> new LinkedHashMap<>()).put(a.getLongValue(1), new long[] {since, since});
		}
		JSONObject crowd = seed.getJSONObject("crowd");
		for (int i = 1; i <= crowd.getIntValue("count"); i++) {
			User u = new User();
			u.id = crowd.getLongValue("firstId") + i;
			u.loginType = "mobile";
			u.loginId = String.valueOf(crowd.getLongValue("mobile") + i);
			u.password = md5(md5(crowd.getString("password")));
			u.nickname = crowd.getString("nickname") + i;
			u.avatarMd5 = avatarPool.get(i % avatarPool.size());
			u.createTime = now - (crowd.getLongValue("daysAgo") + i) * DAY;
			users.put(u.id, u);
			long since = now - (++n) * 60000L;
			follows.computeIfAbsent(crowd.getLongValue("followedBy"), k -> new LinkedHashMap<>()).put(u.id, new long[] {since, since});
		}
		List<String> pics = new ArrayList<>();
		for (Object o : seed.getJSONArray("pictureImages"))
			pics.add(load(img, o.toString()));
		JSONArray descs = seed.getJSONArray("descriptions"), sets = seed.getJSONArray("pictureSets");
		JSONArray owners = seed.getJSONArray("pictureOwners");
		long step = seed.getLongValue("minutesBetweenPictures") * 60000L;
		int[] left = new int[sets.size()];
		for (int i = 0; i < left.length; i++)
			left[i] = sets.getJSONObject(i).getIntValue("count");
		// the sets are dealt round robin, so every topic has new and old pictures
		for (int g = 0, more = 1; more > 0; ) {
			more = 0;
			for (int i = 0; i < left.length; i++) {
				if (left[i] == 0)
					continue;
				left[i]--;
				more++;
				Picture p = new Picture();
				p.id = g + 1;
				p.topicId = sets.getJSONObject(i).getLongValue("topicId");
				p.userId = owners.getLongValue(g % owners.size());
				p.image = pics.get(g % pics.size());
				p.description = descs.getString(g % descs.size());
				p.createTime = now - (g + 1) * step;
				p.hotBase = (g * 37) % 50;
				pictures.put(p.id, p);
				g++;
			}
		}
		for (Object o : seed.getJSONArray("splashes"))
			splashes.add(load(img, o.toString()));
		for (String key : new String[] {"leftAds", "floatAds"}) {
			for (Object o : seed.getJSONArray(key)) {
				Ad a = new Ad();
				a.md5 = load(img, ((JSONObject) o).getString("image"));
				a.title = ((JSONObject) o).getString("title");
				(key.equals("leftAds") ? leftAds : floatAds).add(a);
			}
		}
		floatAdTimes = seed.getIntValue("floatAdTimes");
	}

	private String load(File dir, String name) throws IOException {
		return store(Files.readAllBytes(new File(dir, name).toPath()));
	}

	/** Keeps image bytes under their md5, which is also the key that URLs carry. */
	String store(byte[] bytes) {
		String md5 = md5(bytes);
		images.put(md5, bytes);
		return md5;
	}

	long id() {
		return nextId++;
	}

	/** The current time, strictly increasing, so that time cursors never meet two records of one time. */
	long now() {
		lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
		return lastTime;
	}

	String token() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x));
		return sb.toString();
	}

	static String md5(byte[] b) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(b))
				sb.append(String.format("%02x", x));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static String md5(String s) {
		return md5(s.getBytes(UTF_8));
	}

	static boolean isMobile(String s) {
		return s != null && s.matches("1\\d{10}");
	}

	static JSONObject ok() {
		return new JSONObject().fluentPut("resultCode", 0);
	}

	// ---- sessions and users

	User viewer(HutuServer.Req r) {
		Session s = sessions.get(r.str("accessToken", ""));
		return s == null || s.expiredTime < System.currentTimeMillis() ? null : users.get(s.userId);
	}

	long viewerId(HutuServer.Req r) {
		User u = viewer(r);
		return u == null ? 0 : u.id;
	}

	User need(HutuServer.Req r) {
		User u = viewer(r);
		if (u == null)
			throw new Fail(E_NOT_LOGIN, 401);
		return u;
	}

	User user(long id) {
		User u = users.get(id);
		if (u == null)
			throw new Fail(E_NOT_FOUND);
		return u;
	}

	User userByLogin(String type, String loginId) {
		for (User u : users.values())
			if (u.loginType.equals(type) && u.loginId.equals(loginId))
				return u;
		return null;
	}

	void checkSms(String mobile, String code, int wrongCode, int expiredCode) {
		SmsCode c = smsCodes.get(mobile);
		if (c == null || code == null || !c.code.equals(code.trim()))
			throw new Fail(wrongCode);
		if (c.expiry < System.currentTimeMillis())
			throw new Fail(expiredCode);
		smsCodes.remove(mobile);
	}

	void bindPush(String channelId, String pushUserId, long userId) {
		PushBinding b = push.computeIfAbsent(channelId, k -> new PushBinding());
		b.pushUserId = pushUserId;
		b.userId = userId;
	}

	// ---- derived values

	List<Picture> live(Predicate<Picture> filter) {
		return pictures.values().stream().filter(p -> !p.deleted && filter.test(p)).collect(Collectors.toList());
	}

	Picture picture(long id) {
		Picture p = pictures.get(id);
		if (p == null || p.deleted)
			throw new Fail(E_NOT_FOUND);
		return p;
	}

	Topic topic(long id) {
		Topic t = topics.get(id);
		if (t == null)
			throw new Fail(E_NOT_FOUND);
		return t;
	}

	List<Comment> comments(Picture p) {
		List<Comment> l = comments.values().stream().filter(c -> c.pictureId == p.id && !c.deleted).collect(Collectors.toList());
		Collections.reverse(l); // newest first
		return l;
	}

	int hot(Picture p) {
		return p.hotBase + p.praises.size() + p.favorites.size() + comments(p).size();
	}

	List<Picture> published(long userId) {
		List<Picture> l = live(p -> p.userId == userId);
		l.sort(Comparator.comparingLong((Picture p) -> p.createTime).reversed());
		return l;
	}

	List<Picture> favorites(long userId) {
		List<Picture> l = live(p -> p.favorites.containsKey(userId));
		l.sort(Comparator.comparingLong((Picture p) -> p.favorites.get(userId)).reversed());
		return l;
	}

	List<Picture> hottest(Predicate<Picture> filter, int max) {
		List<Picture> l = live(filter);
		l.sort(Comparator.comparingInt(this::hot).reversed().thenComparing(Comparator.comparingLong((Picture p) -> p.createTime).reversed()));
		return l.subList(0, Math.max(0, Math.min(max, l.size())));
	}

	Map<Long, long[]> rel(Map<Long, Map<Long, long[]>> relation, long who) {
		return relation.computeIfAbsent(who, k -> new LinkedHashMap<>());
	}

	List<Long> fans(long userId) {
		return follows.entrySet().stream().filter(e -> e.getValue().containsKey(userId)).map(Map.Entry::getKey).collect(Collectors.toList());
	}

	long lastPublish(long userId) {
		return live(p -> p.userId == userId).stream().mapToLong(p -> p.createTime).max().orElse(0);
	}

	int userHot(long userId, long since) {
		return live(p -> p.userId == userId && p.createTime >= since).stream().mapToInt(this::hot).sum();
	}

	/** Pictures of a followed user (or in a favourite topic) newer than the viewer last looked. */
	int newSince(Map<Long, Map<Long, long[]>> relation, long viewer, long what, boolean topic) {
		long[] r = relation.getOrDefault(viewer, Collections.emptyMap()).get(what);
		return r == null ? 0 : live(p -> (topic ? p.topicId : p.userId) == what && p.createTime > r[1]).size();
	}

	void seen(Map<Long, Map<Long, long[]>> relation, long viewer, long what) {
		long[] r = relation.getOrDefault(viewer, Collections.emptyMap()).get(what);
		if (r != null)
			r[1] = System.currentTimeMillis();
	}

	int newTurfCount(long viewer) {
		int n = 0;
		for (long u : rel(follows, viewer).keySet())
			n += newSince(follows, viewer, u, false);
		for (long t : rel(favTopics, viewer).keySet())
			n += newSince(favTopics, viewer, t, true);
		return n;
	}

	// ---- record views, as HttpResultService and DbHelper/* read them

	JSONObject json(Picture p, long viewer, long turfTime) {
		return new JSONObject().fluentPut("pictureId", p.id).fluentPut("userId", p.userId).fluentPut("topicId", p.topicId)
				.fluentPut("description", p.description).fluentPut("commentCount", comments(p).size())
				.fluentPut("praiseCount", p.praises.size()).fluentPut("isPraise", p.praises.containsKey(viewer) ? 1 : 0)
				.fluentPut("isFavorite", p.favorites.containsKey(viewer) ? 1 : 0).fluentPut("createTime", p.createTime)
				.fluentPut("turfAccessTime", turfTime).fluentPut("turfUpdateTime", turfTime).fluentPut("hotCount", hot(p));
	}

	JSONObject json(User u, long viewer) {
		return new JSONObject().fluentPut("userId", u.id).fluentPut("nickname", u.nickname).fluentPut("nickName", u.nickname).fluentPut("avatarMd5", u.avatarMd5)
				.fluentPut("isFollow", follows.getOrDefault(viewer, Collections.emptyMap()).containsKey(u.id) ? 1 : 0).fluentPut("createTime2", u.createTime)
				.fluentPut("hotCount", userHot(u.id, 0)).fluentPut("lastPublishTime", lastPublish(u.id))
				.fluentPut("turfNewCount", newSince(follows, viewer, u.id, false)).fluentPut("latitude", u.latitude)
				.fluentPut("longitude", u.longitude).fluentPut("address", u.address).fluentPut("lbsTime", u.lbsTime);
	}

	JSONObject json(Topic t, long viewer) {
		List<Picture> pics = live(p -> p.topicId == t.id);
		long now = System.currentTimeMillis();
		long[] fav = favTopics.getOrDefault(viewer, Collections.emptyMap()).get(t.id);
		return new JSONObject().fluentPut("topicId", t.id).fluentPut("title", t.title).fluentPut("description", t.description)
				.fluentPut("pictureCount", pics.size()).fluentPut("userCount", pics.stream().map(p -> p.userId).distinct().count())
				.fluentPut("hotDay", pics.stream().filter(p -> p.createTime > now - DAY).count())
				.fluentPut("hotWeek", pics.stream().filter(p -> p.createTime > now - 7 * DAY).count())
				.fluentPut("isFavorite", fav != null ? 1 : 0).fluentPut("createTime", t.createTime)
				.fluentPut("updateTime", pics.stream().mapToLong(p -> p.createTime).max().orElse(t.createTime))
				.fluentPut("turfAccessTime", fav != null ? fav[1] : 0).fluentPut("turfUpdateTime", fav != null ? fav[0] : 0)
				.fluentPut("turfNewCount", newSince(favTopics, viewer, t.id, true)).fluentPut("bannerMd5", t.bannerMd5)
				.fluentPut("bulletin", t.bulletin).fluentPut("orderPoint", t.orderPoint);
	}

	JSONObject json(Comment c) {
		return new JSONObject().fluentPut("commentId", c.id).fluentPut("topicId", pictures.get(c.pictureId).topicId)
				.fluentPut("pictureId", c.pictureId).fluentPut("userId", c.userId).fluentPut("content", c.content)
				.fluentPut("createTime", c.createTime).fluentPut("targetUserId", c.targetUserId);
	}

	JSONObject json(Message m) {
		return new JSONObject().fluentPut("messageId", m.id).fluentPut("content", m.content).fluentPut("status", m.isNew ? "new" : "read")
				.fluentPut("createTime", m.createTime).fluentPut("replyId", m.replyId).fluentPut("targetUserId", m.targetUserId);
	}

	Out out(long viewer) {
		return new Out(viewer);
	}

	/** A reply under construction: every user that its pictures and comments name goes into its users[]. */
	final class Out {
		final long viewer;
		final JSONObject j = ok();
		final Map<Long, JSONObject> outUsers = new LinkedHashMap<>(), outTopics = new LinkedHashMap<>();
		final JSONArray outPictures = new JSONArray(), outComments = new JSONArray();

		Out(long viewer) {
			this.viewer = viewer;
		}

		Out pic(Picture p) {
			return pic(p, p.createTime);
		}

		Out pic(Picture p, long turfTime) {
			outPictures.add(json(p, viewer, turfTime));
			return user(p.userId);
		}

		Out user(long id) {
			User u = users.get(id);
			if (u != null && !outUsers.containsKey(id))
				outUsers.put(id, json(u, viewer));
			return this;
		}

		Out topic(Topic t) {
			outTopics.put(t.id, json(t, viewer));
			return this;
		}

		Out comment(Comment c) {
			outComments.add(json(c));
			user(c.userId);
			return user(c.targetUserId);
		}

		Out put(String key, Object value) {
			j.put(key, value);
			return this;
		}

		JSONObject done() {
			j.put("users", new JSONArray(new ArrayList<Object>(outUsers.values())));
			if (!outPictures.isEmpty())
				j.put("pictures", outPictures);
			if (!outTopics.isEmpty())
				j.put("topics", new JSONArray(new ArrayList<Object>(outTopics.values())));
			if (!outComments.isEmpty())
				j.put("comments", outComments);
			return j;
		}
	}

	/**
	 * One page of a sorted list. With a time key the list is newest first and fromValue is the time of the last
	 * record already sent; without one fromValue is an offset. The first page is asked with 9999999999999, and
	 * next is 0 when nothing is left.
	 */
	static <T> Page<T> page(List<T> sorted, HutuServer.Req r, ToLongFunction<T> timeKey) {
		long from = r.lng("fromValue", FIRST);
		int size = (int) Math.max(1, Math.min(Integer.MAX_VALUE, r.lng("pageSize", 20)));
		int start = 0;
		if (timeKey != null)
			while (start < sorted.size() && timeKey.applyAsLong(sorted.get(start)) >= from)
				start++;
		else if (from < FIRST)
			start = (int) Math.max(0, Math.min(from, sorted.size()));
		Page<T> pg = new Page<>();
		pg.items = new ArrayList<>(sorted.subList(start, Math.min(sorted.size(), start + size)));
		boolean more = start + size < sorted.size();
		pg.next = !more ? 0 : timeKey != null ? timeKey.applyAsLong(pg.items.get(size - 1)) : start + size;
		return pg;
	}

	// ---- events: a message in the user's inbox and a push for each of the user's push channels

	Message message(long owner, long author, long target, long replyId, String content, boolean isNew) {
		Message m = new Message();
		m.id = id();
		m.ownerId = owner;
		m.authorId = author;
		m.targetUserId = target;
		m.replyId = replyId;
		m.content = content;
		m.isNew = isNew;
		m.createTime = now();
		messages.put(m.id, m);
		return m;
	}

	/** msgType as PushMessageReceiver reads it: comment or praise (with the picture), message. */
	void notify(long to, long actor, String msgType, String text, Picture p) {
		if (to == actor || !users.containsKey(to))
			return;
		message(to, actor, actor, 0, text, true);
		JSONObject custom = new JSONObject().fluentPut("msgType", msgType);
		if (p != null) {
			JSONObject d = out(to).pic(p).user(actor).done();
			custom.put("pictures", d.get("pictures"));
			custom.put("users", d.get("users"));
		}
		String title = msgType.equals("comment") ? "新评论" : msgType.equals("praise") ? "新的赞" : "新消息";
		JSONObject msg = new JSONObject().fluentPut("title", title).fluentPut("description", text).fluentPut("custom_content", custom);
		for (PushBinding b : push.values())
			if (b.userId == to)
				b.pending.add(msg);
	}

	void praised(long userId, long now) {
		Deque<Long> d = praiseTimes.computeIfAbsent(userId, k -> new ArrayDeque<>());
		while (!d.isEmpty() && d.peekFirst() < now - 3600000L)
			d.pollFirst();
		if (d.size() >= PRAISES_PER_HOUR)
			throw new Fail(PRAISE_TOO_MUCH);
		d.addLast(now);
	}

	// ---- images: originals by md5, sizes "<n>s" (square crop) and "<n>m" (fit, never enlarged) made once

	byte[] image(String md5, String sizeType) throws IOException {
		byte[] src = md5 == null ? null : images.get(md5);
		if (src == null || sizeType == null || sizeType.isEmpty())
			return src;
		String key = md5 + "/" + sizeType;
		if (!scaled.containsKey(key))
			scaled.put(key, scale(src, sizeType));
		return scaled.get(key);
	}

	private static byte[] scale(byte[] src, String sizeType) throws IOException {
		Matcher m = Pattern.compile("(\\d{1,4})([sm])").matcher(sizeType);
		BufferedImage in = ImageIO.read(new ByteArrayInputStream(src));
		if (!m.matches() || in == null)
			return null;
		int n = Integer.parseInt(m.group(1)), w = in.getWidth(), h = in.getHeight();
		int sx = 0, sy = 0, sw = w, sh = h, tw = n, th = n;
		if (m.group(2).equals("s")) {
			sw = sh = Math.min(w, h);
			sx = (w - sw) / 2;
			sy = (h - sh) / 2;
		} else {
			double f = Math.min(1.0, (double) n / Math.max(w, h));
			tw = (int) Math.max(1, Math.round(w * f));
			th = (int) Math.max(1, Math.round(h * f));
		}
		BufferedImage out = new BufferedImage(tw, th, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(in, 0, 0, tw, th, sx, sy, sx + sw, sy + sh, null);
		g.dispose();
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ImageIO.write(out, "jpg", bo);
		return bo.toByteArray();
	}

	static boolean isImage(byte[] b) throws IOException {
		return b != null && ImageIO.read(new ByteArrayInputStream(b)) != null;
	}
}
