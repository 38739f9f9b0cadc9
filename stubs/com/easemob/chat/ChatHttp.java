// Stand-in part of the chat SDK: form-encoded POSTs to the chat endpoints of the app's server stand-in.
package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

class ChatHttp {
	static final String HOST = "http://api.service.example";

	/** The whole answer, whatever its code; IO and parse failures throw. */
	static JSONObject post(String path, String... keyValues) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(keyValues[i]).append('=')
					.append(URLEncoder.encode(keyValues[i + 1] == null ? "" : keyValues[i + 1], "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(HOST + path).openConnection();
		try {
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			for (int n; in != null && (n = in.read(b)) > 0; ) {
				buf.write(b, 0, n);
			}
			return new JSONObject(buf.toString("UTF-8"));
		} finally {
			conn.disconnect();
		}
	}

	/** The answer of a call that must succeed (code "0"). */
	static JSONObject call(String path, String... keyValues) throws EaseMobException {
		JSONObject answer;
		try {
			answer = post(path, keyValues);
		} catch (Exception e) {
			throw new EaseMobException("chat server unreachable: " + e.getMessage());
		}
		if (!"0".equals(answer.optString("code"))) {
			throw new EaseMobException(answer.optString("message"));
		}
		return answer;
	}
}
