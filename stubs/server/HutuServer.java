// Stand-in replacement of the app's backend server (the real one can't be had): start/stop, the HTTP plumbing
// (query, form and multipart parsing), routing "/<endpoint>" to the endpoint groups, and writing the replies.
package server;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HutuServer {
	// result codes the client maps (HttpService/HttpServiceUtils.java)
	static final int LOGIN_TYPE = 20021, NO_USER_OR_WRONG_SMS = 20022, SMS_EXPIRED = 20023, WRONG_PASSWORD = 20024,
			WRONG_MOBILE = 20028, OLD_PASSWORD_WRONG = 20071, FORGET_WRONG_SMS = 20081, FORGET_SMS_EXPIRED = 20082,
			FORGET_NO_USER = 20083, TURF_ALREADY_SET = 20414, PRAISE_TOO_MUCH = 20415, DESCRIPTION_TOO_LONG = 80071;
	// the server's own codes, which the client shows as unknown errors (not logged in also comes as HTTP 401)
	static final int E_PARAM = 10001, E_DENIED = 10003, E_NOT_FOUND = 10004, E_SERVER = 10005, E_NOT_LOGIN = 20013;

	interface Handler {
		Object handle(Req r) throws Exception;
	}

	/** A refused request: its result code and HTTP status. */
	static final class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int code, http;

		Fail(int code) {
			this(code, 200);
		}

		Fail(int code, int http) {
			super("resultCode " + code);
			this.code = code;
			this.http = http;
		}
	}

	/** One request: query and form (or multipart text) parameters, the uploaded file, the raw body. */
	static final class Req {
		final Map<String, String> p = new HashMap<>();
		String path, body = "", fileField;
		byte[] file;
		boolean upload;

		String str(String k, String d) {
			String v = p.get(k);
			return v == null ? d : v;
		}

		String need(String k) {
			String v = p.get(k);
			if (v == null || v.trim().isEmpty())
				throw new Fail(E_PARAM);
			return v;
		}

		long lng(String k, long d) {
			String v = p.get(k);
			if (v == null || v.trim().isEmpty())
				return d;
			try {
				return Long.parseLong(v.trim());
			} catch (NumberFormatException e) {
				try {
					return (long) Double.parseDouble(v.trim());
				} catch (NumberFormatException e2) {
					throw new Fail(E_PARAM);
				}
			}
		}

		long lng(String k) {
			need(k);
			return lng(k, 0);
		}

		/** A text the client URL-encodes itself before an UPLOAD puts it in the query string. */
		String text(String k, String d) {
			String v = str(k, d);
			return upload && v != null ? dec(v) : v;
		}
	}

	private static volatile String latestVersion;

	final State state;
	private final OutsideHosts outside;
	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final Map<String, Handler> routes = new HashMap<>();

	private HutuServer(int port) throws Exception {
		state = new State(new File(System.getProperty("hutu.stub.seed", "stubs/server")));
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		state.baseUrl = url();
		new UserEndpoints(state).register(routes);
		new PictureEndpoints(state).register(routes);
		new TurfEndpoints(state).register(routes);
		new MessageEndpoints(state).register(routes);
		new AdEndpoints(state).register(routes);
		outside = new OutsideHosts(state);
		outside.register(routes);
		http.createContext("/", this::serve);
		http.setExecutor(pool);
		http.start();
	}

	/** Starts a server on 127.0.0.1; port 0 takes a free port. Seed files come from hutu.stub.seed (default stubs/server). */
	public static HutuServer start(int port) throws Exception {
		return new HutuServer(port);
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public String url() {
		return "http://127.0.0.1:" + port();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** The last SMS code sent to this mobile (what the stand-in SMS gateway printed), or null. */
	public String lastSmsCode(String mobile) {
		synchronized (state) {
			State.SmsCode c = state.smsCodes.get(mobile);
			return c == null ? null : c.code;
		}
	}

	/** The carrier sign-in stand-in's RSA public key, base64 X.509, for the setting hutu.telecom.rsakey. */
	public String telecomPublicKey() {
		return outside.publicKey();
	}

	/** The version the update-check stand-in offers; without it the system property hutu.stub.latestVersion ("code" or "code:name"). */
	public static void setLatestVersion(int versionCode, String versionName) {
		latestVersion = versionCode + ":" + (versionName == null ? String.valueOf(versionCode) : versionName);
	}

	static String latestVersion() {
		return latestVersion != null ? latestVersion : System.getProperty("hutu.stub.latestVersion");
	}

	public static void main(String[] args) throws Exception {
		HutuServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Hutu replacement server at " + s.url());
		System.out.println("hutu.telecom.rsakey=" + s.telecomPublicKey());
	}

	private void serve(HttpExchange ex) throws IOException {
		int status = 200;
		String type = "application/json; charset=utf-8";
		byte[] out;
		try {
			Req r = parse(ex);
			Handler h = routes.get(r.path);
			if (h == null)
				throw new Fail(E_NOT_FOUND, 404);
			Object res;
			synchronized (state) {
				res = h.handle(r);
			}
			if (res == null) {
				status = 404;
				out = "{\"resultCode\":10004}".getBytes(UTF_8);
			} else if (res instanceof byte[]) {
				out = (byte[]) res;
				type = out.length > 0 && out[0] == (byte) 0x89 ? "image/png" : "image/jpeg";
			} else if (res instanceof String) {
				out = ((String) res).getBytes(UTF_8);
				type = "text/html; charset=utf-8";
			} else {
				out = JSON.toJSONString(res).getBytes(UTF_8);
			}
		} catch (Fail f) {
			status = f.http;
			out = ("{\"resultCode\":" + f.code + "}").getBytes(UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			out = ("{\"resultCode\":" + E_SERVER + "}").getBytes(UTF_8);
		}
		if (Boolean.getBoolean("hutu.stub.log"))
			System.out.println("[hutu server] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status + " " + (type.startsWith("image") ? out.length + " bytes" : new String(out, UTF_8)));
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private static Req parse(HttpExchange ex) throws IOException {
		Req r = new Req();
		r.path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
		form(ex.getRequestURI().getRawQuery(), r.p);
		byte[] body = ex.getRequestBody().readAllBytes();
		String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
		if (ct.startsWith("multipart/")) {
			r.upload = true;
			multipart(body, ex.getRequestHeaders().getFirst("Content-Type"), r);
		} else {
			r.body = new String(body, UTF_8);
			if (ct.startsWith("application/x-www-form-urlencoded"))
				form(r.body, r.p);
		}
		return r;
	}

	static void form(String s, Map<String, String> into) {
		if (s == null || s.isEmpty())
			return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			// A repeated key keeps only its last value, though a form or query string may repeat
			// one.
			into.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
		}
	}

	static String dec(String s) {
		try {
			return URLDecoder.decode(s, UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	/** multipart/form-data: parts with a filename are the upload, the others text parameters. */
	private static void multipart(byte[] b, String contentType, Req r) {
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
		if (!m.find())
			throw new Fail(E_PARAM);
		byte[] delim = ("--" + m.group(1)).getBytes(ISO_8859_1), crlf2 = "\r\n\r\n".getBytes(ISO_8859_1);
		for (int pos = indexOf(b, delim, 0); pos >= 0; ) {
			int start = pos + delim.length + 2, next = indexOf(b, delim, start), headEnd = indexOf(b, crlf2, start);
			if (next < 0 || headEnd < 0 || headEnd > next)
				break;
			String head = new String(b, start, headEnd - start, UTF_8);
			byte[] data = Arrays.copyOfRange(b, headEnd + 4, Math.max(headEnd + 4, next - 2));
			Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head);
			String key = name.find() ? name.group(1) : "";
			// Only one upload is kept: a later part with a filename replaces an earlier one,
			// though multipart/form-data may carry several files.
			if (head.contains("filename=")) {
				r.file = data;
				r.fileField = key;
			} else {
				r.p.put(key, new String(data, UTF_8));
			}
			pos = next;
		}
	}

	private static int indexOf(byte[] b, byte[] what, int from) {
		outer:
		for (int i = Math.max(0, from); i <= b.length - what.length; i++) {
			for (int k = 0; k < what.length; k++)
				if (b[i + k] != what[k])
					continue outer;
			return i;
		}
		return -1;
	}
}
