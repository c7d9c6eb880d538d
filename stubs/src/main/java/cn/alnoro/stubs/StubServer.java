/*
 * Stand-in (stubs/) for the Alnoro vendor's servers, which can't be had here: one loopback HTTP server that
 * serves the SSO server (SsoStub), the platform API (PlatformStub), the pay server (PayStub), the exception
 * collector and the IP location service (CollectorStub). This file holds the server, the routing, the
 * parameter parsing and the check of the signature the SDK adds (app, nonce, sign).
 * Port: -Dalnoro.stub.port or ALNORO_STUB_PORT, default 18090.
 */
package cn.alnoro.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.anyline.util.BasicUtil;
import org.anyline.util.BeanUtil;
import org.anyline.util.encrypt.MD5Util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StubServer {
	public static final ObjectMapper JSON = new ObjectMapper();

	public interface Handler {
		void handle(Call call) throws Exception;
	}

	private final HttpServer server;
	private final Map<String, Handler> routes = new HashMap<String, Handler>();
	public final String base;
	public final SsoStub sso;
	public final PlatformStub platform;
	public final PayStub pay;
	public final CollectorStub collector;

	public StubServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		sso = new SsoStub(this);
		platform = new PlatformStub(this);
		pay = new PayStub(this);
		collector = new CollectorStub(this);
		server.createContext("/", this::dispatch);
		server.setExecutor(Executors.newFixedThreadPool(8));
	}

	public static StubServer start(int port) throws IOException {
		StubServer stubs = new StubServer(port);
		stubs.server.start();
		return stubs;
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		String port = System.getProperty("alnoro.stub.port", System.getenv().getOrDefault("ALNORO_STUB_PORT", "18090"));
		StubServer stubs = start(Integer.parseInt(port));
		System.out.println("[alnoro stubs] serving " + stubs.base);
	}

	/** a page or a call without signature */
	public void route(String path, Handler handler) {
		routes.put(path, handler);
	}

	/** a call the SDK signs with the app's secret */
	public void api(String path, Handler handler) {
		routes.put(path, call -> {
			if (!call.verify()) {
				call.fail("签名验证失败");
				return;
			}
			handler.handle(call);
		});
	}

	/** the app of the seed, or null */
	public Map<String, Object> app(String key) {
		return platform.apps.get(key);
	}

	public static boolean verify(Map<String, Object> params, String secret) {
		Object sign = params.get("sign");
		if (null == secret || null == sign || empty(params.get("nonce"))) {
			return false;
		}
		Map<String, Object> rest = new LinkedHashMap<String, Object>(params);
		rest.remove("sign");
		return sign.toString().equals(MD5Util.sign(BeanUtil.map2string(rest) + "&secret=" + secret).toUpperCase());
	}

	public static boolean empty(Object value) {
		return null == value || value.toString().trim().isEmpty();
	}

	public static String url(String value) {
		try {
			return URLEncoder.encode(null == value ? "" : value, "UTF-8");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String html(Object value) {
		return null == value ? "" : value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	public static Map<String, Object> row(Object... kvs) {
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		for (int i = 0; i + 1 < kvs.length; i += 2) {
			row.put(kvs[i].toString(), kvs[i + 1]);
		}
		return row;
	}

	private void dispatch(HttpExchange exchange) throws IOException {
		Call call = new Call(this, exchange);
		try {
			Handler handler = routes.get(exchange.getRequestURI().getPath());
			if (null == handler && exchange.getRequestURI().getPath().startsWith("/s/")) {
				handler = routes.get("/s/");
			}
			if (null == handler) {
				call.send(404, "text/plain", "not found");
			} else {
				handler.handle(call);
			}
		} catch (Exception e) {
			e.printStackTrace();
			call.send(500, "text/plain", String.valueOf(e));
		} finally {
			exchange.close();
		}
	}

	/** one request and its answer */
	public static class Call {
		public final StubServer stubs;
		public final HttpExchange exchange;
		public final Map<String, Object> params = new LinkedHashMap<String, Object>();
		public final String body;

		Call(StubServer stubs, HttpExchange exchange) throws IOException {
			this.stubs = stubs;
			this.exchange = exchange;
			parse(exchange.getRequestURI().getRawQuery());
			body = read(exchange.getRequestBody());
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (null != type && type.startsWith("application/x-www-form-urlencoded")) {
				parse(body);
			}
		}

		@SuppressWarnings("unchecked")
		private void parse(String query) throws IOException {
			if (empty(query)) {
				return;
			}
			for (String pair : query.split("&")) {
				int idx = pair.indexOf('=');
				String key = decode(idx < 0 ? pair : pair.substring(0, idx));
				String value = idx < 0 ? "" : decode(pair.substring(idx + 1));
				Object old = params.get(key);
				if (null == old) {
					params.put(key, value);
				} else if (old instanceof List) {
					((List<Object>) old).add(value);
				} else {
					List<Object> list = new ArrayList<Object>();
					list.add(old);
					list.add(value);
					params.put(key, list);
				}
			}
		}

		/** URL decoding, or anyline's unescape for what BasicUtil.escape wrote (%uXXXX) */
		private static String decode(String text) throws IOException {
			try {
				return URLDecoder.decode(text, "UTF-8");
			} catch (IllegalArgumentException e) {
				return BasicUtil.unescape(text);
			}
		}

		private static String read(InputStream in) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}

		public String param(String key) {
			Object value = params.get(key);
			if (value instanceof List) {
				List<?> list = (List<?>) value;
				return list.isEmpty() ? null : String.valueOf(list.get(0));
			}
			return null == value ? null : value.toString();
		}

		public List<String> list(String key) {
			List<String> list = new ArrayList<String>();
			Object value = params.get(key);
			if (value instanceof List) {
				for (Object item : (List<?>) value) {
					list.add(String.valueOf(item));
				}
			} else if (!empty(value)) {
				list.add(value.toString());
			}
			return list;
		}

		public int number(String key) {
			try {
				return Integer.parseInt(param(key).trim());
			} catch (Exception e) {
				return 0;
			}
		}

		/** the app that signed the call */
		public Map<String, Object> app() {
			return stubs.app(param("app"));
		}

		public boolean verify() {
			Map<String, Object> app = app();
			return null != app && StubServer.verify(params, (String) app.get("SECRET"));
		}

		/** the parameters without the signature's own (app, nonce, sign) */
		public Map<String, Object> fields() {
			Map<String, Object> fields = new LinkedHashMap<String, Object>(params);
			fields.keySet().removeAll(Arrays.asList("app", "nonce", "sign"));
			return fields;
		}

		/** the first named parameter that is empty, or null */
		public String missing(String... keys) {
			for (String key : keys) {
				if (empty(param(key))) {
					return key;
				}
			}
			return null;
		}

		public boolean post() {
			return "POST".equalsIgnoreCase(exchange.getRequestMethod());
		}

		public void ok(Object data) throws IOException {
			json(row("result", true, "code", "200", "data", data, "message", null));
		}

		public void fail(String message) throws IOException {
			json(row("result", false, "code", "500", "data", null, "message", message));
		}

		public void json(Object value) throws IOException {
			send(200, "application/json; charset=UTF-8", JSON.writeValueAsString(value));
		}

		public void page(int status, String title, String content) throws IOException {
			send(status, "text/html; charset=UTF-8", "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + html(title)
					+ "</title></head><body><h3>" + html(title) + "</h3>" + content + "</body></html>");
		}

		public void redirect(String location) throws IOException {
			exchange.getResponseHeaders().set("Location", location);
			send(302, "text/plain", location);
		}

		public void send(int status, String type, String text) throws IOException {
			byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(status, bytes.length);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		}
	}
}
