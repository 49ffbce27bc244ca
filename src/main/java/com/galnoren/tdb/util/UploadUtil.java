/*
 * Sends one file as the only part, named "file", of a multipart/form-data POST to a full URL, with
 * HttpUtil's timeouts and session cookie. It returns HttpUtil.readBody's text, which also keeps
 * any new session id and throws on status 400 and above.
 */
package com.galnoren.tdb.util;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/**
 * Uploads one file as multipart/form-data (part "file") and returns the server's answer.
 */
public class UploadUtil {

	private static final String LINE_END = "\r\n";

	public static String uploadFile(File file, String requestURL) throws Exception {
		// A random UUID as the boundary is very unlikely to occur inside the file's bytes.
		String boundary = UUID.randomUUID().toString();
		HttpURLConnection conn = (HttpURLConnection) new URL(requestURL).openConnection();
		try {
			conn.setConnectTimeout(HttpUtil.TIMEOUT);
			conn.setReadTimeout(HttpUtil.TIMEOUT);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			HttpUtil.setSession(conn);
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			// The part header gives the file's own name as filename, inserted without escaping,
			// and ends with a blank line before the raw bytes.
			out.write(("--" + boundary + LINE_END
					+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"" + LINE_END
					+ "Content-Type: application/octet-stream" + LINE_END + LINE_END).getBytes("UTF-8"));
			InputStream in = new FileInputStream(file);
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			// The CRLF ends the file's content, and the boundary with its trailing "--" closes the
			// body.
			out.write((LINE_END + "--" + boundary + "--" + LINE_END).getBytes("UTF-8"));
			out.close();
			return HttpUtil.readBody(conn);
		} finally {
			// Runs whether the upload and the read succeed or throw.
			conn.disconnect();
		}
	}
}
