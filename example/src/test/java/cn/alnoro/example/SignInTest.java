/*
 * Follows sign-in through the example host: a protected page without a session redirects to the
 * stub login page with the app, intent, settings code and return address in its query, and the
 * callback signs the user in and keeps a local user row in step with the platform. Other tests
 * vary the client type, cookies, ajax headers and SSO settings, and check the failure pages and a
 * callback pointing off the host. Settings changed on the shared SSOConfig are restored in finally
 * blocks.
 */
package cn.alnoro.example;

import static cn.alnoro.example.Host.BASE;
import static cn.alnoro.example.Host.location;
import static cn.alnoro.example.Host.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cn.alnoro.example.Host.Browser;
import cn.alnoro.sdk.sso.util.SSOConfig;

/** Sign-in redirect (SSOInterceptor) and sign-in callback (AuthController) through the example host */
public class SignInTest {
	/**
	 * A mobile user agent, which makes the login address use the wap path.
	 */
	private static final String MOBILE_UA = "Mozilla/5.0 (iPhone; CPU iPhone OS 16_0 like Mac OS X) Mobile/15E148";

	@BeforeAll
	public static void start() throws Exception {
		Host.start();
	}

	@Test
	public void protectedPageSendsToTheLoginPageAndASignedInUserPasses() throws Exception {
		Browser browser = new Browser();
		String login = location(browser.get("/demo/index?x=1"));
		assertTrue(login.startsWith("http://127.0.0.1:18090/web/usr/auth/lg?"), login);
		Map<String, String> params = query(login);
		assertEquals("demo-app", params.get("app"));
		assertEquals("login", params.get("intent"));
		assertEquals("wx_demo", params.get("cfg"));
		// callback is the full requested URL, query included, while sso_callback is the SDK's
		// callback path on this host.
		assertEquals(BASE + "/demo/index?x=1", params.get("callback"));
		assertEquals("/sso/auth/cbk", params.get("sso_callback"));
		assertEquals("127.0.0.1:" + Host.PORT, params.get("host"));
		// point carries the port alone, host the address with its port.
		assertEquals(String.valueOf(Host.PORT), params.get("point"));

		assertEquals(BASE + "/demo/index", browser.login("admin", "admin123"));
		HttpResponse<String> page = browser.get("/demo/index");
		assertEquals(200, page.statusCode());
		assertTrue(page.body().contains("管理员"));
	}

	@Test
	public void loginAddressFollowsClientTypeCookieAndAjax() throws Exception {
		Browser browser = new Browser();
		assertTrue(location(browser.get("/demo/index", "User-Agent", MOBILE_UA)).contains("/wap/usr/auth/lg?"));
		// Another client's user agent selects a different settings code.
		assertEquals("alp_demo", query(location(browser.get("/demo/index", "User-Agent", "Mozilla/5.0 AlipayClient/10.2"))).get("cfg"));
		// A DP_OPENID cookie is passed on as the openid parameter.
		assertEquals("o-1", query(location(browser.get("/demo/index", "Cookie", "DP_OPENID=o-1"))).get("openid"));
		assertEquals("inv-1", query(location(browser.get("/demo/index?iv=inv-1"))).get("iv"));
		SSOConfig.getInstance().AUTH_INTENT = "bind";
		try {
			assertEquals("bind", query(location(browser.get("/demo/index"))).get("intent"));
		} finally {
			SSOConfig.getInstance().AUTH_INTENT = null;
		}

		// An ajax request with js_caller is answered 200 with JSON holding the login address,
		// whose callback is the Referer page rather than the requested one.
		HttpResponse<String> json = browser.get("/demo/index?js_caller=1", "X-Requested-With", "XMLHttpRequest", "Referer", BASE + "/demo/page");
		assertEquals(200, json.statusCode());
		assertTrue(json.body().startsWith("{\"result\":false,\"code\":\"302\",\"redirect\":\"http://127.0.0.1:18090/web/usr/auth/lg?"), json.body());
		assertTrue(json.body().contains("callback=http%3a%2f%2f127%2e0%2e0%2e1%3a18080%2fdemo%2fpage"), json.body());
		// Without js_caller the ajax answer is a script carrying the login address.
		String script = browser.get("/demo/index", "X-Requested-With", "XMLHttpRequest").body();
		assertTrue(script.startsWith("<script> var redirect='http://127.0.0.1:18090/web/usr/auth/lg?"), script);
	}

	@Test
	public void firstSignInRegistersTheLocalUserAndTheNextUpdatesIt() throws Exception {
		String openid = Host.openid("admin");
		// Removing both local rows makes the next sign-in register the user afresh.
		Host.db.update("DELETE FROM sso_user WHERE DP_OPENID = ?", openid);
		Host.db.update("DELETE FROM sso_user_openid WHERE DP_OPENID = ?", openid);
		Browser browser = new Browser();
		browser.login("admin", "admin123");
		assertEquals(openid, browser.cookies.getCookieStore().getCookies().stream().filter(c -> c.getName().equals("DP_OPENID")).findFirst().get().getValue());
		Map<String, Object> user = Host.db.queryForMap("SELECT * FROM sso_user WHERE DP_OPENID = ?", openid);
		assertEquals("管理员", user.get("NM"));
		assertEquals("S-0001", user.get("STAFF_NO"));
		assertEquals("13800000001", user.get("MOBILE"));
		assertEquals("wx-admin", Host.db.queryForObject("SELECT OPENID FROM sso_user_openid WHERE USER_ID = ? AND EXT_CONFIG_CODE = 'wx_demo'", String.class, user.get("ID")));

		// Local edits to two columns show which ones the next sign-in overwrites.
		Host.db.update("UPDATE sso_user SET NM = '本地名', MOBILE = '0' WHERE DP_OPENID = ?", openid);
		new Browser().login("admin", "admin123");
		user = Host.db.queryForMap("SELECT * FROM sso_user WHERE DP_OPENID = ?", openid);
		assertEquals("本地名", user.get("NM"), "IGNORE_UPDATE_COLUMN keeps the local name");
		assertEquals("13800000001", user.get("MOBILE"));
		// Signing in again updates the rows instead of adding new ones.
		assertEquals(1, Host.db.queryForObject("SELECT COUNT(*) FROM sso_user WHERE DP_OPENID = ?", Integer.class, openid));
		assertEquals(1, Host.db.queryForObject("SELECT COUNT(*) FROM sso_user_openid WHERE DP_OPENID = ?", Integer.class, openid));
	}

	@Test
	public void withoutLocalTableTheSsoUserIsTaken() throws Exception {
		SSOConfig config = SSOConfig.getInstance();
		String table = config.LOCAL_USER_TABLE;
		String account = Host.user("nolocal");
		// With no local table the SSO user itself becomes the session user, and the page shows the
		// account in parentheses.
		config.LOCAL_USER_TABLE = null;
		try {
			Browser browser = new Browser();
			assertEquals(BASE + "/demo/index", browser.login(account, account));
			assertTrue(browser.get("/demo/index").body().contains("(" + account + ")"));
			assertEquals(0, Host.db.queryForObject("SELECT COUNT(*) FROM sso_user WHERE ACCOUNT = ?", Integer.class, account));
		} finally {
			config.LOCAL_USER_TABLE = table;
		}
	}

	@Test
	public void callbackFailuresAndForeignCallbacks() throws Exception {
		SSOConfig config = SSOConfig.getInstance();
		Browser browser = new Browser();
		HttpResponse<String> page = browser.get("/sso/auth/cbk?token=bad&callback=/demo/index");
		assertEquals(200, page.statusCode());
		// A bad token is answered 200 with the fail page and its message.
		assertTrue(page.body().contains("token无效或已过期"), page.body());
		String failPage = config.CALLBACK_FAIL_PAGE;
		try {
			config.CALLBACK_FAIL_PAGE = null;
			config.CALLBACK_FAIL_URL = "/failed";
			// Without a fail page, a fail URL gives a redirect; with neither, the message is the
			// plain body.
			assertEquals("/failed", location(browser.get("/sso/auth/cbk?token=bad")));
			config.CALLBACK_FAIL_URL = null;
			assertEquals("token无效或已过期", browser.get("/sso/auth/cbk?token=bad").body().trim());
		} finally {
			config.CALLBACK_FAIL_PAGE = failPage;
			config.CALLBACK_FAIL_URL = null;
		}

		String table = config.LOCAL_USER_TABLE;
		// A table that does not exist makes the local user step fail during a real sign-in.
		config.LOCAL_USER_TABLE = "no_such_table";
		try {
			page = browser.get(browser.loginForm("/demo/index", "guest", "guest123"));
			assertTrue(page.body().contains("<p id=\"msg\">"), "the fail page without an SSOListener: " + page.body());
		} finally {
			config.LOCAL_USER_TABLE = table;
		}

		String cbk = browser.loginForm("/demo/index", "guest", "guest123");
		// The callback parameter is swapped for an off-host address; the host redirects to
		// /demo/index instead.
		String foreign = cbk.replaceAll("callback=[^&]*", "callback=http%3A%2F%2Fevil.example%2Fsteal");
		assertEquals("/demo/index", location(browser.get(foreign)));
	}
}
