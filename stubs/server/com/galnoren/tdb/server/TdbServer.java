// Part of the stand-in for the app's own server (see TdbServer): not the real server.
package com.galnoren.tdb.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Stands in for the app's own server (SysConstant.SERVER_URL, "http://host:7002/TDBServer/"),
 * which cannot be had. A plain com.sun.net.httpserver server on 127.0.0.1 that keeps its data in
 * memory and speaks the app's wire format: form POSTs to "xxx.do?method=yyy", a JSESSIONID cookie
 * session, answers {"success", "message", "data", "total"} with string values. Seed data (areas,
 * bank types, score rules, notices) is read from seed.txt beside this file.
 */
public class TdbServer {
	static final String CONTEXT = "/TDBServer/";

	private final HttpServer http;
	private final File uploadDir;
	final Db db = new Db();
	private final Map<String, String> sessions = new HashMap<>();
	private final Map<String, String> smsCodes = new HashMap<>();
	private final Random random = new Random();
	private final UserApi userApi = new UserApi(this);
	private final TaskApi taskApi = new TaskApi(db);
	private final MsgApi msgApi = new MsgApi(db);

	private TdbServer(int port, File uploadDir) throws IOException {
		this.uploadDir = uploadDir;
		uploadDir.mkdirs();
		Seed.load(db);
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		http.createContext(CONTEXT, this::handle);
		http.start();
	}

	/** Starts a server on 127.0.0.1 (port 0: a free port) serving fileupload/ from uploadDir. */
	public static TdbServer start(int port, File uploadDir) throws IOException {
		return new TdbServer(port, uploadDir);
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + CONTEXT;
	}

	public File getUploadDir() {
		return uploadDir;
	}

	public void stop() {
		http.stop(0);
	}

	/** The last SMS code sent to the phone (the SMS stand-in), or null. */
	public synchronized String lastSmsCode(String phone) {
		return smsCodes.get(phone);
	}

	/** Runs the server alone: java ... TdbServer [port [uploadDir]] (default 7002, target/fileupload). */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 7002;
		TdbServer s = start(port, new File(args.length > 1 ? args[1] : "target/fileupload"));
		System.out.println("TDBServer stand-in at " + s.getBaseUrl());
	}

	synchronized String sendSms(String phone) {
		String code = String.format("%06d", random.nextInt(1000000));
		smsCodes.put(phone, code);
		System.out.println("SMS to " + phone + ": " + code);
		return code;
	}

	synchronized void forgetSms(String phone) {
		smsCodes.remove(phone);
	}

	synchronized void login(Req r, Row user) {
		sessions.put(r.sid, user.id());
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().substring(CONTEXT.length());
			if (path.startsWith("fileupload/")) {
				File f = new File(uploadDir, path.substring("fileupload/".length()));
				if (path.indexOf("..") < 0 && f.isFile()) {
					send(ex, 200, type(Files.readAllBytes(f.toPath())), Files.readAllBytes(f.toPath()));
				} else {
					send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				}
			} else if (path.endsWith(".do")) {
				doAction(ex, path.substring(0, path.length() - 3));
			} else {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private void doAction(HttpExchange ex, String module) throws IOException {
		Req r = new Req();
		byte[] body = read(ex.getRequestBody());
		parseForm(ex.getRequestURI().getRawQuery(), r.p);
		String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		if (contentType.startsWith("multipart/form-data")) {
			r.file = filePart(body, contentType.substring(contentType.indexOf("boundary=") + 9));
		} else {
			parseForm(new String(body, StandardCharsets.UTF_8), r.p);
		}
		String cookie = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
		int i = cookie.indexOf("JSESSIONID=");
		r.sid = i < 0 ? null : cookie.substring(i + 11).split(";")[0].trim();
		if (r.sid == null || !sessions.containsKey(r.sid)) {
			r.sid = UUID.randomUUID().toString().replace("-", "");
			sessions.put(r.sid, "");
			ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + r.sid + "; Path=" + CONTEXT);
		}
		r.user = db.user(sessions.get(r.sid));
		String method = r.get("method");
		if (module.equals("file") && method.equals("showImage")) {
			byte[] bytes = db.files.get(r.get("id"));
			if (bytes == null) {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 200, type(bytes), bytes);
			}
			return;
		}
		JSONObject answer;
		try {
			answer = call(module + "." + method, r);
			if (answer == null) {
				answer = Db.fail("未知的请求：" + module + ".do?method=" + method);
			}
		} catch (Fail f) {
			answer = Db.fail(f.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			answer = Db.fail("服务器错误：" + e);
		}
		send(ex, 200, "application/json;charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	private JSONObject call(String action, Req r) throws Exception {
		switch (action) {
		case "area.getAreaByParentId":
			return Db.rows(db.find("area", "parentId", r.get("parentId")));
		case "sys.saveFeedBack":
			Db.need(!r.get("content").trim().isEmpty(), "请输入反馈内容");
			db.add("feedback", "content", r.get("content"), "contact", r.get("contact"), "userId", r.user == null ? "" : r.user.id());
			return Db.ok("感谢您的反馈");
		case "file.uploadImage":
			Db.need(r.file != null && r.file.length > 0, "没有收到文件");
			String id = "" + (db.files.size() + 1);
			db.files.put(id, r.file);
			return Db.row("上传成功", new Row().set("id", id, "serverPath", "file.do?method=showImage&id=" + id));
		default:
			JSONObject a = userApi.call(action, r);
			a = a != null ? a : taskApi.call(action, r);
			return a != null ? a : msgApi.call(action, r);
		}
	}

	// ---- HTTP details ----

	private static void parseForm(String text, Map<String, String> into) {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
	}

	/** The bytes of the multipart part named "file". */
	private static byte[] filePart(byte[] body, String boundary) {
		String s = new String(body, StandardCharsets.ISO_8859_1);
		int part = s.indexOf("name=\"file\"");
		if (part < 0) {
			return null;
		}
		int start = s.indexOf("\r\n\r\n", part) + 4;
		int end = s.indexOf("\r\n--" + boundary, start);
		return start < 4 || end < 0 ? null : java.util.Arrays.copyOfRange(body, start, end);
	}

	private static String type(byte[] b) {
		if (b.length > 3 && b[0] == (byte) 0x89 && b[1] == 'P') {
			return "image/png";
		}
		return b.length > 3 && b[0] == 'G' && b[1] == 'I' ? "image/gif" : "image/jpeg";
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}
}

/** One request: its parameters, session and logged-in user, and an uploaded file. */
final class Req {
	final Map<String, String> p = new HashMap<>();
	String sid;
	Row user;
	byte[] file;

	String get(String key) {
		String v = p.get(key);
		return v == null ? "" : v;
	}

	double num(String key, double otherwise) {
		try {
			return Double.parseDouble(get(key).trim());
		} catch (Exception e) {
			return otherwise;
		}
	}

	Row login() {
		Db.need(user != null, "请先登录");
		return user;
	}

	/** Refuses when any of the keys is blank, with the text that follows it. */
	void require(String... keyAndMessage) {
		for (int i = 0; i + 1 < keyAndMessage.length; i += 2) {
			Db.need(!get(keyAndMessage[i]).trim().isEmpty(), keyAndMessage[i + 1]);
		}
	}

	/** The session user's rechargeKey check: id * 998 + id * 999. */
	void checkKey() {
		int id = Integer.parseInt(login().id());
		Db.need(get("rechargeKey").equals("" + (id * 998 + id * 999)), "校验失败，请求无效");
	}
}

/** Reads seed.txt (areas, bank types, score rules, notices). */
final class Seed {
	static void load(Db db) throws IOException {
		File f = new File("stubs/server/seed.txt");
		if (!f.isFile()) {
			try {
				File classes = new File(TdbServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
				f = new File(classes.getParentFile().getParentFile(), "stubs/server/seed.txt");
			} catch (Exception e) {
				throw new IOException(e);
			}
		}
		List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
		for (String line : lines) {
			String[] c = line.split("\\|");
			if (line.startsWith("area|")) {
				db.add("area").set("id", c[1], "parentId", c[2], "name", c[3]);
			} else if (line.startsWith("bank|")) {
				db.add("bankType", "bankType", c[1]);
			} else if (line.startsWith("score|")) {
				db.scoreRules.put(c[1], Integer.parseInt(c[2]));
			} else if (line.startsWith("notice|")) {
				db.add("notice", "title", c[1], "content", c[2]);
			}
		}
	}
}
