/*
 * Drives one freshly registered user through SSOUtil's whole administration cycle, against the
 * server that Host starts once before the test. The steps run in a fixed order, and each one
 * relies on the state the earlier ones left behind. The user is registered and looked up by
 * account and code, gets a new password and a new login account, and is locked and unlocked around
 * browser logins. The login token is then authorized and checked, external openids of the seeded
 * admin are read, and the user is finally deleted.
 */
package cn.alnoro.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.anyline.entity.DataRow;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cn.alnoro.example.Host.Browser;
import cn.alnoro.sdk.sso.util.SSOConfig;
import cn.alnoro.sdk.sso.util.SSOUtil;

/** SSO user administration: SSOUtil's signed calls, with the example's settings, against the stand-in */
public class SsoUtilTest {

	@BeforeAll
	public static void start() throws Exception {
		Host.start();
	}

	/**
	 * A row without a result key counts as false, so the assertion fails instead of throwing.
	 */
	private static boolean ok(DataRow row) {
		return row.getBoolean("result", false);
	}

	@Test
	public void userAdministration() throws Exception {
		SSOUtil sso = SSOUtil.getInstance();
		// nanoTime makes the account differ from any account registered earlier in the same
		// process, so reg does not meet an existing account.
		String account = "adm" + System.nanoTime();
		DataRow user = sso.reg(account, "pw0", SSOConfig.USER_FLAG.EXTERNAL).getRow("data");
		String openid = user.getString("DP_OPENID");
		assertEquals(openid, sso.getOpenidByAccount(account));
		assertEquals(openid, sso.getOpenidByCode(user.getString("CODE")));
		assertTrue(sso.exists(account).getBoolean("data", false));

		assertTrue(ok(sso.resetPassword(openid, "pw1")));
		assertTrue(ok(sso.changePassword(openid, "pw1", "pw2")));
		// From here on only the renamed account is used, for the lookup and for both browser
		// logins.
		assertTrue(ok(sso.setLoginAccount(openid, account + "x")));
		assertEquals(openid, sso.getOpenidByAccount(account + "x"));

		assertTrue(ok(sso.lock(openid)));
		Browser browser = new Browser();
		// loginForm gives null while the browser stays on the login page; once the user is
		// unlocked, the same call returns the callback URL.
		assertTrue(browser.loginForm("/demo/index", account + "x", "pw2") == null, "a locked user stays on the login page");
		assertTrue(ok(sso.unlock(openid)));
		String cbk = browser.loginForm("/demo/index", account + "x", "pw2");
		// The token is read from the callback URL's query and is used both by authUser and by
		// cehckLoginToken.
		String token = Host.query(cbk).get("token");
		assertEquals(openid, sso.authUser(token).getRow("data").getString("DP_OPENID"));
		assertTrue(ok(sso.unAuthUser(openid)));
		// After unAuthUser, the test still expects the token to resolve to the same openid.
		assertEquals(openid, sso.cehckLoginToken(token).getString("data"));

		// Only the seeded admin has a wx_demo binding, so the new user gets null, both for that
		// code and for an empty one.
		assertEquals("wx-admin", sso.getExtOpenid(Host.openid("admin"), "wx_demo").getString("OPENID"));
		assertNull(sso.getExtOpenid(openid, "wx_demo"));
		assertNull(sso.getExtOpenid(openid, ""));
		assertEquals("wx-admin", sso.getUserInfo(Host.openid("admin"), "wx_demo").getRow("data").getString("OPENID"));
		assertEquals(Host.openid("admin"), sso.wechatAppLogin("code-1", "wx_demo", "wx-admin").getRow("data").getString("DP_OPENID"));

		// userExit is true before del and false after it, which shows the user is really gone.
		assertTrue(sso.userExit(openid));
		assertTrue(ok(sso.removeOpenid(openid)));
		assertTrue(ok(sso.del(openid)));
		assertFalse(sso.userExit(openid));
	}
}
