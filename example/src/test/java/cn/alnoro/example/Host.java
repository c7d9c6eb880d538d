/*
 * Starts the stub servers and the example host once per JVM, opens a JDBC connection to the
 * example's database, and gives tests a Browser that keeps cookies and stops at redirects so each
 * Location can be checked. Sign-in runs as a chain of requests: a protected page redirects to the
 * stub login page, the form is posted there, and its redirect leads to the SDK callback.
 */
package cn.alnoro.example;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import cn.alnoro.stubs.StubServer;

/** Test helper: the stand-ins and the example host started once in the test JVM, and a browser with cookies. */
public class Host {
	public static final int PORT = 18080;
	public static final String BASE = "http://127.0.0.1:" + PORT;
	public static StubServer stubs;
	public static JdbcTemplate db;

	public static synchronized void start() throws Exception {
		// Every test class calls start in @BeforeAll; the null check under synchronized makes
		// later calls return at once.
		if (null != stubs) {
			return;
		}
		stubs = StubServer.start(18090);
		new ExampleApp(PORT).start();
		Properties properties = new Properties();
		properties.load(Host.class.getResourceAsStream("/example.properties"));
		db = new JdbcTemplate(new DriverManagerDataSource(properties.getProperty("db.url"), properties.getProperty("db.user"), properties.getProperty("db.password")));
	}

	/** a new user on the stand-in SSO server: account = password */
	public static String user(String prefix) {
		String account = prefix + System.nanoTime();
		cn.alnoro.sdk.sso.util.SSOUtil.getInstance().reg(account, account, cn.alnoro.sdk.sso.util.SSOConfig.USER_FLAG.INNER);
		return account;
	}

	public static String openid(String account) {
		return (String) stubs.sso.byAccount(account).get("DP_OPENID");
	}

	public static Map<String, String> query(String url) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		// Only the text after the first question mark is read; without one the split yields a
		// single empty pair, which is skipped, so the map is empty.
		String query = url.contains("?") ? url.substring(url.indexOf('?') + 1) : "";
		for (String pair : query.split("&")) {
			int idx = pair.indexOf('=');
			// Pairs without = or with an empty name are dropped; values are URL-decoded, names are
			// not, and a repeated name keeps its last value. Example: ?app=x&cb=%2Fd gives app=x
			// and cb=/d.
			if (idx > 0) {
				map.put(pair.substring(0, idx), URLDecoder.decode(pair.substring(idx + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	public static class Browser {
		public final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
		/**
		 * Redirects are never followed, so tests read each Location header and step through the
		 * chain themselves.
		 */
		private final HttpClient client = HttpClient.newBuilder().cookieHandler(cookies).followRedirects(HttpClient.Redirect.NEVER).build();

		public HttpResponse<String> get(String url, String... headers) throws Exception {
			// A path starting with a slash goes to the example host; anything else is used as a
			// full URL.
			return send(HttpRequest.newBuilder(URI.create(url.startsWith("/") ? BASE + url : url)).GET(), headers);
		}

		public HttpResponse<String> post(String url, String form, String... headers) throws Exception {
			return send(HttpRequest.newBuilder(URI.create(url.startsWith("/") ? BASE + url : url))
					.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)), headers);
		}

		private HttpResponse<String> send(HttpRequest.Builder builder, String... headers) throws Exception {
			// Headers come as name, value pairs; a trailing name without a value is ignored.
			for (int i = 0; i + 1 < headers.length; i += 2) {
				builder.header(headers[i], headers[i + 1]);
			}
			return client.send(builder.build(), HttpResponse.BodyHandlers.ofString());
		}

		/** the stand-in's login page of a protected page, as its form posts it, with account and password; answers its redirect */
		public String loginForm(String page, String account, String password) throws Exception {
			String login = location(get(page));
			// The login page's own query string is posted back as the form body with the
			// credentials appended, and the redirect this answers is the SDK callback.
			return location(post(login, login.substring(login.indexOf('?') + 1) + "&account=" + account + "&password=" + password));
		}

		/** signs in through the stand-in's login page and the SDK's callback; answers the callback's redirect */
		public String login(String account, String password) throws Exception {
			return location(get(loginForm("/demo/index", account, password)));
		}
	}

	public static String location(HttpResponse<?> response) {
		// Null when the answer carries no Location header.
		return response.headers().firstValue("Location").orElse(null);
	}
}
