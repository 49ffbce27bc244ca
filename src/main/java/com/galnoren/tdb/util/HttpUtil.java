/*
 * Sends form-encoded POSTs to SysConstant.SERVER_URL plus a path and returns the reply body as
 * UTF-8 text. setSession adds the stored JSESSIONID cookie before the request is sent, and
 * readBody stores any new JSESSIONID the server sets, so calls share one server session through
 * SysConstant.sessionID. doPost also records in SysConstant.isNetWork whether its last call got an
 * answer. UploadUtil reuses TIMEOUT, setSession and readBody, so uploads use the same session.
 */
package com.galnoren.tdb.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * Form POSTs to the app's server. The session cookie is sent with each request and the one the
 * server sets is kept in SysConstant.sessionID.
 */
public class HttpUtil {

	/**
	 * Milliseconds, used for both the connect and the read timeout here and in UploadUtil.
	 */
	static final int TIMEOUT = 15000;

	public static String doPost(Context context, String url, Map<String, String> params) throws Exception {
		StringBuilder body = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// An entry with a null value is left out entirely, key included, while an empty
				// string is still sent as "key=".
				if (entry.getValue() == null) {
					continue;
				}
				// The separator goes only between pairs, e.g. {a=1, b="x y"} gives "a=1&b=x+y"
				// because URLEncoder turns a space into +; pair order follows the map's iteration
				// order.
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
		}
		HttpURLConnection conn = null;
		try {
			// The path is appended to SERVER_URL as it is, with no separator added.
			conn = (HttpURLConnection) new URL(SysConstant.SERVER_URL + url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// The cookie header has to be set before getOutputStream, because request headers
			// cannot change once the connection is open.
			setSession(conn);
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// readBody throws for status 400 and above, so an HTTP error also ends in the catch
			// below.
			String result = readBody(conn);
			SysConstant.isNetWork = true;
			return result;
		} catch (Exception e) {
			// A timeout, an unreachable host or an error status all set isNetWork to false and the
			// exception still reaches the caller.
			SysConstant.isNetWork = false;
			throw e;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * The cookie is added only when sessionID is not null and not blank, so the first request goes
	 * out without one.
	 */
	static void setSession(HttpURLConnection conn) {
		if (StringUtil.stringNotNull(SysConstant.sessionID)) {
			conn.setRequestProperty("Cookie", "JSESSIONID=" + SysConstant.sessionID);
		}
	}

	/**
	 * Reads the answer as UTF-8 text and keeps the session id that the server sets.
	 */
	static String readBody(HttpURLConnection conn) throws Exception {
		// An error status gives its body through getErrorStream, which can be null; then no body
		// is read.
		InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
		// Header names are compared ignoring case; the status line has a null key, which
		// equalsIgnoreCase never matches.
		for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
			if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
				for (String cookie : header.getValue()) {
					if (cookie.startsWith("JSESSIONID=")) {
						// Keeps only the value before the first ';', e.g. "JSESSIONID=abc; Path=/"
						// stores "abc"; if several cookies match, the last one wins.
						SysConstant.sessionID = cookie.substring("JSESSIONID=".length()).split(";")[0];
					}
				}
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, len);
			}
			in.close();
		}
		// The cookie is stored and the body read before this throw, so an error reply still
		// updates the session.
		if (conn.getResponseCode() >= 400) {
			throw new Exception("HTTP " + conn.getResponseCode());
		}
		return bytes.toString("UTF-8");
	}
}
