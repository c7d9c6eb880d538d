/*
 * Checks both ways out of a session: the browser's own exit call, which the SSO stub records, and
 * the server-side etmq call, which signs out the session registered for an openid only when the
 * app secret matches.
 */
package cn.alnoro.example;

import static cn.alnoro.example.Host.location;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cn.alnoro.example.Host.Browser;

/** Sign-out: /sso/auth/exit and the SSO server's /sso/auth/etmq */
public class SignOutTest {

	@BeforeAll
	public static void start() throws Exception {
		Host.start();
	}

	@Test
	public void exitClearsTheSessionAndTellsTheSsoServer() throws Exception {
		String account = Host.user("exit");
		Browser browser = new Browser();
		browser.login(account, account);
		assertEquals(200, browser.get("/demo/index").statusCode());
		// Posted as ajax, the exit answer is a body containing true.
		assertTrue(browser.post("/sso/auth/exit", "", "X-Requested-With", "XMLHttpRequest").body().contains("true"));
		assertTrue(location(browser.get("/demo/index")).startsWith("http://127.0.0.1:18090/web/usr/auth/lg?"));
		assertTrue(Host.stubs.sso.exits.contains(Host.openid(account)));
	}

	@Test
	public void etmqSignsOutTheRegisteredSessionOnlyWithTheAppSecret() throws Exception {
		String account = Host.user("etmq");
		String openid = Host.openid(account);
		Browser browser = new Browser();
		browser.login(account, account);
		// Sent from a separate browser without cookies, so the session is found by openid alone.
		new Browser().get("/sso/auth/etmq?app=demo-app&secret=wrong&openid=" + openid);
		assertEquals(200, browser.get("/demo/index").statusCode());
		new Browser().get("/sso/auth/etmq?app=demo-app&secret=demo-secret&openid=" + openid);
		assertEquals(302, browser.get("/demo/index").statusCode());
	}
}
