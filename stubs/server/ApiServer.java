// Stand-in for the app's server: HTTPS on 127.0.0.1:443 for https://api.service.example/... (the app's calls and
// files; key from -Djavax.net.ssl.keyStore) and HTTP on 127.0.0.1:80 (the chat stand-in's), answers computed by Store.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

import org.apache.commons.fileupload.MultipartStream;
import org.apache.commons.fileupload.ParameterParser;
import org.json.JSONObject;

public class ApiServer {

	private static final Store store = new Store();
	private static HttpServer server;
	private static HttpsServer tls;

	public static synchronized void start() {
		if (server != null)
			return;
		ExecutorService threads = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "api-server");
			t.setDaemon(true);
			return t;
		});
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
			tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
			tls.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		for (HttpServer s : new HttpServer[] { server, tls }) {
			s.createContext("/", ApiServer::handle);
			s.setExecutor(threads);
			s.start();
		}
	}

	/** Stops listening, as a server out of reach; start() serves again. */
	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			tls.stop(0);
		}
		server = null;
	}

	/** Back to the seed data: sessions, codes, uploads and chat messages are forgotten. */
	public static synchronized void reset() {
		store.load();
	}

	/** The last verification code "sent" to this phone, or null. */
	public static String lastCode(String phone) {
		return store.code(phone);
	}

	public static Store store() {
		return store;
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("server stand-in on https://127.0.0.1:443 and http://127.0.0.1:80");
		Thread.currentThread().join();
	}

	static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().replaceAll("/+", "/").replaceFirst("^/", "");
			int status = 200;
			byte[] body;
			if (path.startsWith("files/")) {
				body = store.file(path.substring(6));
				ex.getResponseHeaders().set("Content-Type", Store.mime(path));
			} else {
				Map<String, String> p = new HashMap<String, String>();
				Map<String, byte[]> f = new HashMap<String, byte[]>();
				read(ex, p, f);
				JSONObject a = store.answer(path.toLowerCase(Locale.ROOT), p, f);
				body = a == null ? null : a.toString().getBytes(StandardCharsets.UTF_8);
				ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			}
			if (body == null) {
				status = 404;
				body = ("{\"code\":\"404\",\"message\":\"" + path + "\"}").getBytes(StandardCharsets.UTF_8);
			}
			ex.sendResponseHeaders(status, body.length);
			ex.getResponseBody().write(body);
		} catch (Exception e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	/** A multipart/form-data or form-encoded body: text fields go to p, files to f (their file names to p). */
	static void read(HttpExchange ex, Map<String, String> p, Map<String, byte[]> f) throws Exception {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		InputStream in = ex.getRequestBody();
		if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
			form(new String(in.readAllBytes(), StandardCharsets.UTF_8), p);
			return;
		}
		ParameterParser pp = new ParameterParser();
		pp.setLowerCaseNames(true);
		String boundary = pp.parse(type, new char[] { ';', ',' }).get("boundary");
		MultipartStream ms = new MultipartStream(in, boundary.getBytes(StandardCharsets.ISO_8859_1), 4096, null);
		ms.setHeaderEncoding("UTF-8");
		for (boolean next = ms.skipPreamble(); next; next = ms.readBoundary()) {
			Map<String, String> cd = new HashMap<String, String>();
			for (String line : ms.readHeaders().split("\r\n"))
				if (line.toLowerCase(Locale.ROOT).startsWith("content-disposition:"))
					cd = pp.parse(line.substring(20), ';');
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			ms.readBodyData(b);
			String name = cd.get("name");
			if (name == null)
				continue;
			if (cd.containsKey("filename"))
				f.put(name, b.toByteArray());
			p.put(name, cd.containsKey("filename") ? cd.get("filename") : b.toString(StandardCharsets.UTF_8));
		}
	}

	static void form(String s, Map<String, String> p) {
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (!kv.isEmpty())
				p.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
						i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
	}
}
