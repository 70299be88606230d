// Stand-in replacement of the app's backend server, part for the fixed outside hosts the app calls, served at
// the code's own paths: Weibo (get_uid, users/show), QQ (get_simple_userinfo), and "/service/request", which is
// both the carrier's update check (cmd "get app ext") and the carrier's sign-in (cmd "authentication login").
// The sign-in's RSA key pair is made at start; its public key is what the app's setting hutu.telecom.rsakey takes.
package server;

import static java.nio.charset.StandardCharsets.UTF_8;
import static server.HutuServer.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;

final class OutsideHosts {
	private static final int RSA_BITS = 1024; // RsaEncryptor cuts its input into 117-byte blocks: PKCS#1 v1.5 for 1024 bits
	private final State s;
	private final KeyPair keys;

	OutsideHosts(State s) throws GeneralSecurityException {
		this.s = s;
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(RSA_BITS);
		keys = g.generateKeyPair();
	}

	String publicKey() {
		return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
	}

	void register(Map<String, Handler> r) {
		r.put("2/account/get_uid.json", this::weiboUid);
		r.put("2/users/show.json", this::weiboUser);
		r.put("user/get_simple_userinfo", this::qqUser);
		r.put("service/request", this::serviceRequest);
		r.put("outsideAvatar", this::outsideAvatar);
	}

	/** A number derived from a text, the same in every run. */
	private static long derive(String text, long range) {
		return Long.parseLong(State.md5(text).substring(0, 12), 16) % range;
	}

	private static String tail(String s) {
		return s.length() > 4 ? s.substring(s.length() - 4) : s;
	}

	/** Weibo: the uid that owns an access token (derived from the token, as the SSO stand-in derives the token). */
	Object weiboUid(Req r) {
		// Any non-empty token is accepted and mapped through an md5 of its text to a fixed uid
		// from 1000000000 to 1999999999, whereas Weibo's get_uid returns the uid of the account
		// that granted the token and rejects an invalid token.
		return new JSONObject().fluentPut("uid", 1000000000L + derive(r.need("access_token"), 1000000000L));
	}

	Object weiboUser(Req r) {
		String uid = r.need("uid");
		// Weibo's users/show answers for whatever uid is asked, but here only the uid derived from
		// this same token is answered and any other fails with 21332 and status 403.
		if (!uid.equals(String.valueOf(1000000000L + derive(r.need("access_token"), 1000000000L))))
			throw new Fail(21332, 403); // the token is not this uid's
		return new JSONObject().fluentPut("id", Long.parseLong(uid)).fluentPut("idstr", uid).fluentPut("name", "微博用户" + tail(uid))
				.fluentPut("screen_name", "微博用户" + tail(uid)).fluentPut("avatar_large", s.baseUrl + "/outsideAvatar?id=weibo_" + uid);
	}

	/** QQ: nickname and avatar URL for an openid. */
	Object qqUser(Req r) {
		// The token must be present but is never checked against the openid, unlike QQ, which
		// refuses a token that is not valid; the nickname and avatars come from the openid alone.
		r.need("access_token");
		String openid = r.need("openid");
		return new JSONObject().fluentPut("ret", 0).fluentPut("msg", "").fluentPut("nickname", "QQ用户" + tail(openid))
				.fluentPut("figureurl_qq_1", s.baseUrl + "/outsideAvatar?id=qq_" + openid)
				.fluentPut("figureurl_qq_2", s.baseUrl + "/outsideAvatar?id=qq_" + openid);
	}

	/** The avatar pictures that the Weibo and QQ stand-ins name: one of the seed avatars, chosen by id. */
	Object outsideAvatar(Req r) throws Exception {
		return s.image(s.avatarPool.get((int) derive(r.need("id"), s.avatarPool.size())), null);
	}

	Object serviceRequest(Req r) {
		JSONObject req;
		try {
			req = JSON.parseObject(r.body);
		} catch (RuntimeException e) {
			req = null;
		}
		String cmd = req == null ? "" : String.valueOf(req.getString("cmd"));
		if (cmd.equals("get app ext"))
			return update(req);
		if (cmd.equals("authentication login"))
			return telecomLogin(req);
		return new JSONObject().fluentPut("rcd", 4); // MdeskSdk.ReturnCode.INVALID_CMD_DATA
	}

	/**
	 * Update check: the app sends data.array[0] with package, vercode and vername; the answer is the latest
	 * version (HutuServer.setLatestVersion or hutu.stub.latestVersion) when it is newer, else the app's own.
	 */
	private Object update(JSONObject req) {
		JSONObject data = req.getJSONObject("data");
		JSONArray array = data == null ? null : data.getJSONArray("array");
		if (array == null || array.isEmpty())
			return new JSONObject().fluentPut("rcd", 4);
		JSONObject app = array.getJSONObject(0);
		int code = app.getIntValue("vercode");
		String name = app.getString("vername"), notes = "已是最新版本", url = "";
		String latest = HutuServer.latestVersion();
		if (latest != null && !latest.trim().isEmpty()) {
			String[] v = latest.trim().split(":", 2);
			int latestCode = Integer.parseInt(v[0].trim());
			if (latestCode > code) {
				code = latestCode;
				name = v.length > 1 ? v[1] : v[0];
				notes = "胡图 " + name + " 版本更新说明：\n1. 修复已知问题\n2. 提升浏览速度";
				url = s.baseUrl + "/service/apk?package=" + app.getString("package") + "&vercode=" + code;
			}
		}
		JSONObject latestApp = new JSONObject().fluentPut("dt", "app").fluentPut("package", app.getString("package"))
				.fluentPut("vercode", code).fluentPut("vername", name).fluentPut("latestapkurl", url).fluentPut("releaseNotes", notes);
		return new JSONObject().fluentPut("rcd", 0).fluentPut("data",
				new JSONObject().fluentPut("dt", "array").fluentPut("array", new JSONArray().fluentAdd(latestApp)));
	}

	/**
	 * Carrier sign-in: appId is RSA("millis#appid") and appSecretKey RSA(secret), each in 128-byte blocks, base64;
	 * data.imsi is base64 of the subscriber id plus " + yyyyMMddHHmmss". The user is derived from the subscriber id.
	 */
	private Object telecomLogin(JSONObject req) {
		String appIdText, imsi;
		try {
			appIdText = decrypt(req.getString("appId"));
			decrypt(req.getString("appSecretKey"));
		} catch (RuntimeException | GeneralSecurityException e) {
			return new JSONObject().fluentPut("rcd", 98); // INVALID_LOGIN_INFO
		}
		int hash = appIdText.indexOf('#');
		if (hash <= 0 || hash == appIdText.length() - 1 || !appIdText.substring(0, hash).matches("\\d+"))
			return new JSONObject().fluentPut("rcd", 98);
		JSONObject data = req.getJSONObject("data");
		String encImsi = data == null ? null : data.getString("imsi");
		try {
			imsi = encImsi == null ? "" : new String(Base64.getMimeDecoder().decode(encImsi), UTF_8).replaceFirst(" \\+ \\d{14}$", "");
		} catch (IllegalArgumentException e) {
			imsi = "";
		}
		if (imsi.isEmpty())
			return new JSONObject().fluentPut("rcd", 6); // INVALID_IMSI
		JSONObject userInfo = new JSONObject().fluentPut("id", 100000 + derive("imsi" + imsi, 900000000L))
				.fluentPut("phone", String.format("189%08d", derive("phone" + imsi, 100000000L)));
		return new JSONObject().fluentPut("rcd", 0).fluentPut("data", new JSONObject().fluentPut("userInfo", userInfo));
	}

	private String decrypt(String base64) throws GeneralSecurityException {
		byte[] all = Base64.getMimeDecoder().decode(base64);
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(Cipher.DECRYPT_MODE, keys.getPrivate());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int block = RSA_BITS / 8;
		for (int i = 0; i < all.length; i += block)
			out.writeBytes(c.doFinal(all, i, Math.min(block, all.length - i)));
		return out.toString(UTF_8);
	}
}
