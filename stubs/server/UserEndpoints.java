// Stand-in replacement of the app's backend server: client registration, SMS codes (the stand-in SMS gateway
// prints them), login/register, passwords, user info and avatars, logout, push ids and the push queue, places
// and the user lists.
package server;

import static server.HutuServer.*;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class UserEndpoints {
	private static final List<String> LOGIN_TYPES = Arrays.asList("mobile", "qq", "weibo", "telecom");
	private final State s;

	UserEndpoints(State s) {
		this.s = s;
	}

	void register(Map<String, Handler> r) {
		r.put("registerClient", this::registerClient);
		r.put("getSmsCode", this::getSmsCode);
		r.put("login", this::login);
		r.put("forgetPassword", this::forgetPassword);
		r.put("changePassword", this::changePassword);
		r.put("setUserInfo", this::setUserInfo);
		r.put("logout", this::logout);
		r.put("updatePushId", this::updatePushId);
		r.put("pollPush", this::pollPush);
		r.put("getAvatar", this::getAvatar);
		r.put("getUsers", this::getUsers);
		r.put("reportLbs", this::reportLbs);
		r.put("queryNearby", this::queryNearby);
	}

	Object registerClient(Req r) {
		String token = s.token();
		long expiredTime = System.currentTimeMillis() + State.TOKEN_TTL;
		s.clients.put(token, expiredTime);
		return State.ok().fluentPut("clientToken", token).fluentPut("expiredTime", expiredTime);
	}

	Object getSmsCode(Req r) {
		String mobile = r.str("mobile", "").trim();
		if (!State.isMobile(mobile))
			throw new Fail(WRONG_MOBILE);
		State.SmsCode c = new State.SmsCode();
		c.code = String.format("%06d", s.random.nextInt(1000000));
		c.expiry = System.currentTimeMillis() + State.SMS_TTL;
		s.smsCodes.put(mobile, c);
		System.out.println("SMS code for " + mobile + ": " + c.code);
		return State.ok();
	}

	/** loginType mobile needs a registered user, or registers one when smsCode comes; the others create theirs on first login. */
	Object login(Req r) {
		String type = r.str("loginType", ""), loginId = r.str("loginId", "").trim(), password = r.str("password", "");
		if (!LOGIN_TYPES.contains(type))
			throw new Fail(LOGIN_TYPE);
		if (type.equals("mobile") && !State.isMobile(loginId))
			throw new Fail(WRONG_MOBILE);
		if (loginId.isEmpty() || password.isEmpty())
			throw new Fail(E_PARAM);
		State.User u = s.userByLogin(type, loginId);
		boolean isRegister = false;
		if (type.equals("mobile") && r.p.containsKey("smsCode")) {
			s.checkSms(loginId, r.str("smsCode", ""), NO_USER_OR_WRONG_SMS, SMS_EXPIRED);
			isRegister = u == null;
			if (u == null)
				u = newUser(type, loginId, loginId.substring(0, 3) + "****" + loginId.substring(7));
			u.password = password;
		} else if (u == null && type.equals("mobile")) {
			throw new Fail(NO_USER_OR_WRONG_SMS);
		} else if (u == null) {
			String tail = loginId.length() > 4 ? loginId.substring(loginId.length() - 4) : loginId;
			u = newUser(type, loginId, "用户" + tail); // the app sets the nickname from the sign-in's user info
			u.password = password;
			isRegister = true;
		} else if (!u.password.equalsIgnoreCase(password)) {
			throw new Fail(WRONG_PASSWORD);
		}
		State.Session session = new State.Session();
		session.accessToken = s.token();
		session.pushAccessToken = s.token();
		session.userId = u.id;
		session.expiredTime = System.currentTimeMillis() + State.TOKEN_TTL;
		s.sessions.put(session.accessToken, session);
		String channel = r.str("pushChannelId", "");
		if (!channel.isEmpty())
			s.bindPush(channel, r.str("pushUserId", ""), u.id);
		return s.out(u.id).user(u.id).put("accessToken", session.accessToken).put("expiredTime", session.expiredTime)
				.put("pushAccessToken", session.pushAccessToken).put("isRegister", isRegister).done();
	}

	private State.User newUser(String type, String loginId, String nickname) {
		State.User u = new State.User();
		u.id = s.id();
		u.loginType = type;
		u.loginId = loginId;
		u.nickname = nickname;
		u.createTime = s.now();
		s.users.put(u.id, u);
		return u;
	}

	Object forgetPassword(Req r) {
		String mobile = r.str("mobile", "").trim();
		State.User u = s.userByLogin("mobile", mobile);
		if (u == null)
			throw new Fail(FORGET_NO_USER);
		s.checkSms(mobile, r.str("smsCode", ""), FORGET_WRONG_SMS, FORGET_SMS_EXPIRED);
		u.password = r.need("newPassword");
		return State.ok();
	}

	Object changePassword(Req r) {
		State.User u = s.need(r);
		if (!u.password.equalsIgnoreCase(r.str("oldPassword", "")))
			throw new Fail(OLD_PASSWORD_WRONG);
		u.password = r.need("newPassword");
		return State.ok();
	}

	/** POST nickname, or UPLOAD avatarData (nickname in the query string); avatarMd5 is the md5 of the file. */
	Object setUserInfo(Req r) throws Exception {
		State.User u = s.need(r);
		String nick = r.text("nickname", null);
		if (nick != null && nick.trim().isEmpty())
			throw new Fail(E_PARAM);
		if (r.upload && !State.isImage(r.file))
			throw new Fail(E_PARAM);
		if (nick != null)
			u.nickname = nick.trim();
		if (r.upload)
			u.avatarMd5 = s.store(r.file);
		return s.out(u.id).user(u.id).done();
	}

	Object logout(Req r) {
		State.User u = s.need(r);
		s.sessions.remove(r.str("accessToken", ""));
		for (State.PushBinding b : s.push.values())
			if (b.userId == u.id)
				b.userId = 0;
		return State.ok();
	}

	Object updatePushId(Req r) {
		s.bindPush(r.need("pushChannelId"), r.str("pushUserId", ""), s.viewerId(r));
		return State.ok();
	}

	/** For the push stand-in: the pushes waiting for a channel, oldest first; they are handed over once. */
	Object pollPush(Req r) {
		State.PushBinding b = s.push.get(r.str("channelId", ""));
		JSONArray msgs = new JSONArray();
		if (b != null) {
			msgs.addAll(b.pending);
			b.pending.clear();
		}
		return State.ok().fluentPut("messages", msgs);
	}

	Object getAvatar(Req r) throws Exception {
		return s.image(r.str("avatarMd5", null), r.str("sizeType", "96s"));
	}

	/** orderType createTime2 (newest users) or hotCount; timeRange week/3month ranks everyone by the hot count of what they published in it. */
	Object getUsers(Req r) {
		long viewer = s.viewerId(r), now = System.currentTimeMillis();
		String range = r.str("timeRange", "");
		long since = range.equals("week") ? now - 7 * State.DAY : range.equals("3month") ? now - 90 * State.DAY : 0;
		List<State.User> list = new ArrayList<>(s.users.values());
		State.Page<State.User> pg;
		if (r.str("orderType", "createTime2").equals("createTime2")) {
			list.sort(Comparator.comparingLong((State.User u) -> u.createTime).reversed());
			pg = State.page(list, r, u -> u.createTime);
		} else {
			list.sort(Comparator.comparingInt((State.User u) -> s.userHot(u.id, since)).reversed());
			pg = State.page(list, r, null);
		}
		State.Out o = s.out(viewer);
		// each user's hot count is the one of the asked range, which the client sorts by
		pg.items.forEach(u -> o.user(u.id).outUsers.get(u.id).put("hotCount", s.userHot(u.id, since)));
		return o.put("userCount", list.size()).put("nextFromValue", pg.next).done();
	}

	/** latitude/longitude in millionths of a degree, as GeoPoint has them. */
	Object reportLbs(Req r) {
		State.User u = s.need(r);
		u.latitude = r.lng("latitude");
		u.longitude = r.lng("longitude");
		u.address = r.str("address", "");
		u.lbsTime = s.now();
		return s.out(u.id).user(u.id).done();
	}

	Object queryNearby(Req r) {
		long viewer = s.viewerId(r);
		long la0 = r.lng("latitudeMin"), la1 = r.lng("latitudeMax"), lo0 = r.lng("longitudeMin"), lo1 = r.lng("longitudeMax");
		List<State.User> list = new ArrayList<>();
		for (State.User u : s.users.values())
			if (u.id != viewer && u.lbsTime > 0 && u.latitude >= la0 && u.latitude <= la1 && u.longitude >= lo0 && u.longitude <= lo1)
				list.add(u);
		list.sort(Comparator.comparingLong((State.User u) -> u.lbsTime).reversed());
		State.Page<State.User> pg = State.page(list, r, null);
		State.Out o = s.out(viewer);
		pg.items.forEach(u -> o.user(u.id));
		return o.put("userCount", list.size()).put("nextFromValue", pg.next).done();
	}
}
