/*
 * Drives the password and security-setting pages end to end: the link rendered on the index page
 * leads to the SSO server's page, the form is posted with that page's tk, and the SDK callback
 * returns to the page the link was made on. Each change also signs the user out of the example
 * host.
 */
package cn.alnoro.example;

import static cn.alnoro.example.Host.BASE;
import static cn.alnoro.example.Host.location;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cn.alnoro.example.Host.Browser;

/** Change password and security settings through the SSO server's pages, from the tags' links */
public class PasswordTest {

	@BeforeAll
	public static void start() throws Exception {
		Host.start();
	}

	/** follows the tag's link to the SSO page, saves the form there, and comes back through the SDK's callback */
	private static String throughTheSsoPage(Browser browser, String linkText, String form) throws Exception {
		// The index is loaded with a query so the round trip can be shown to keep it.
		Matcher link = Pattern.compile("<a href='([^']+)'>" + linkText + "</a>").matcher(browser.get("/demo/index?tab=1&x=2").body());
		assertTrue(link.find());
		String page = location(browser.get(link.group(1)));
		assertTrue(page.startsWith("http://127.0.0.1:18090/web/usr/"), page);
		assertEquals(200, browser.get(page).statusCode());
		// tk is taken from the SSO page's own URL and must be posted back with the form.
		String callback = location(browser.post(page, form + "&tk=" + Host.query(page).get("tk")));
		assertTrue(callback.startsWith(BASE + "/web/sso/usr/"), callback);
		return location(browser.get(callback));
	}

	@Test
	public void changePasswordComesBackToThePageAndSignsOut() throws Exception {
		String account = Host.user("pwd");
		Browser browser = new Browser();
		browser.login(account, account);
		assertEquals(BASE + "/demo/index?tab=1&x=2", throughTheSsoPage(browser, "修改密码", "pwd=new-secret"));
		// A 302 here means the host no longer has a signed-in session.
		assertEquals(302, browser.get("/demo/index").statusCode());
		assertEquals("new-secret", Host.stubs.sso.byAccount(account).get("PWD"));
	}

	@Test
	public void safeSetComesBackToThePageAndSignsOut() throws Exception {
		String account = Host.user("safe");
		Browser browser = new Browser();
		browser.login(account, account);
		assertEquals(BASE + "/demo/index?tab=1&x=2", throughTheSsoPage(browser, "安全设置", "mobile=13900000000"));
		assertEquals(302, browser.get("/demo/index").statusCode());
		Map<String, Object> user = Host.stubs.sso.byAccount(account);
		assertEquals("13900000000", user.get("MOBILE"));
	}

	@Test
	public void aForeignRedirectGoesToTheConfiguredPage() throws Exception {
		Browser browser = new Browser();
		// Callback targets off the host or with a script scheme give way to the configured page /,
		// while a local path is kept.
		assertEquals("/", location(browser.get("/web/sso/usr/pwd/cbk?redirect=http%3A%2F%2Fevil.example%2F")));
		assertEquals("/", location(browser.get("/web/sso/usr/sf/cbk?redirect=javascript:alert(1)")));
		assertEquals("/demo/index", location(browser.get("/web/sso/usr/sf/cbk?redirect=%2Fdemo%2Findex")));
	}
}
