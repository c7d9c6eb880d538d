/*
 * Exercises role, permission and data authorization two ways: over HTTP through the running
 * example host, where signed-in browsers meet @Authorize on the demo endpoints, and directly
 * through AuthorizeUtil.check with a session built by hand from a local ID and a platform openid.
 * Tests that change the shared AuthorizeConfig or the stub platform's role map restore that state
 * in finally or use a fresh account.
 */
package cn.alnoro.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.anyline.entity.DataRow;
import org.anyline.service.AnylineService;
import org.anyline.util.SpringContextUtil;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

import cn.alnoro.example.Host.Browser;
import cn.alnoro.sdk.authorize.util.AuthorizeConfig;
import cn.alnoro.sdk.authorize.util.AuthorizeUtil;
import cn.alnoro.sdk.sso.util.SSOConfig;

/** Authorization: @Authorize through the aspect and the interceptor, and AuthorizeUtil's rules */
public class AuthorizeTest {
	private static AnylineService service;

	@BeforeAll
	public static void start() throws Exception {
		Host.start();
		service = (AnylineService) SpringContextUtil.getBean("anyline.service");
	}

	/** a session signed in as the stand-in's user, with a local ID */
	private static MockHttpSession session(String account, long id) {
		DataRow user = new DataRow();
		user.put("ID", id);
		user.put("DP_OPENID", Host.openid(account));
		MockHttpSession session = new MockHttpSession();
		// Stored under the SSO settings' session key, so AuthorizeUtil finds the row as if the
		// user had signed in.
		session.setAttribute(SSOConfig.getInstance().USER_SESSION_KEY_DATA_ROW, user);
		return session;
	}

	private static boolean check(MockHttpSession session, String role, String permission, String data) {
		// The last argument is a cache age in milliseconds, as the cache test shows; a call with
		// -1 still leaves the lists in the session, because a later call with 60000 answers from
		// them.
		return AuthorizeUtil.check(service, session, role, permission, data, -1);
	}

	@Test
	public void aspectAnswers403AndInterceptorRefusesWithoutTheRight() throws Exception {
		Browser admin = new Browser();
		admin.login("admin", "admin123");
		assertEquals("{\"result\":true,\"message\":\"admin\"}", admin.get("/demo/admin").body());
		assertEquals("{\"result\":true,\"message\":\"report\"}", admin.get("/demo/api/report").body());

		Browser guest = new Browser();
		guest.login("guest", "guest123");
		// The aspect answers the missing role with a code 403 body, while the interceptor on
		// /demo/api refuses with result false and code "302", so the two paths show in their
		// bodies.
		assertEquals("{\"code\":\"403\",\"message\":\"权限不足\"}", guest.get("/demo/admin").body());
		assertEquals("{\"result\":false,\"code\":\"302\",\"success\":false,\"message\":\"权限不足\"}", guest.get("/demo/api/report").body());
	}

	@Test
	public void anyAndAllOfRolesAndPermissions() {
		MockHttpSession admin = session("admin", 1);
		// A bar means any one suffices and an ampersand means all are needed; the platform gives
		// admin the roles admin and editor and the permissions user and report.view.
		assertTrue(check(admin, "nope|editor", null, null));
		assertFalse(check(admin, "nope|none", null, null));
		assertTrue(check(admin, "admin&editor", null, null));
		assertFalse(check(admin, "admin&nope", null, null));
		assertTrue(check(admin, null, "nope|report.view", null));
		assertTrue(check(admin, null, "user&report.view", null));
		assertFalse(check(admin, null, "user&nope", null));
		// With both a role and a permission given, both must pass: the role matches but nope does
		// not.
		assertFalse(check(admin, "admin", "nope", null));
		assertFalse(check(new MockHttpSession(), "admin", null, null));
	}

	@Test
	public void dataPermission() {
		MockHttpSession admin = session("admin", 1);
		assertTrue(check(admin, null, "report.view", "dept-a"));
		assertFalse(check(admin, null, "report.view", "dept-b"));
	}

	@Test
	public void localTablesWhenTheSettingsNameThem() {
		AuthorizeConfig config = AuthorizeConfig.getInstance();
		// A local ID from 900000 to 999999 that varies per run, so rows from earlier runs are
		// unlikely to share it.
		long id = 900000 + System.nanoTime() % 100000;
		Host.db.update("INSERT INTO sso_user_role (USER_ID, ROLE_CODE) VALUES (?, 'local-role')", id);
		Host.db.update("INSERT INTO sso_user_power (USER_ID, POWER_CODE) VALUES (?, 'local-power')", id);
		Host.db.update("INSERT INTO sso_user_power_data (USER_ID, POWER_CODE, DATA_CODE) VALUES (?, 'local-power', 'local-data')", id);
		MockHttpSession guest = session("guest", id);
		// Naming local tables and their code columns makes check read the user's rights from these
		// tables instead of the platform.
		config.USER_ROLE_TABLE = "sso_user_role";
		config.USER_PERMISSION_TABLE = "sso_user_power";
		config.USER_PERMISSION_DATA_TABLE = "sso_user_power_data";
		config.ROLE_FOREIGN_KEY = "ROLE_CODE";
		config.PERMISSION_FOREIGN_KEY = "POWER_CODE";
		config.DATA_FOREIGN_KEY = "DATA_CODE";
		try {
			assertTrue(check(guest, "local-role", "local-power", "local-data"));
			// guest holds member on the platform, yet with local tables set only the local rows
			// count.
			assertFalse(check(guest, "member", null, null), "the platform's role is not asked");
		} finally {
			config.USER_ROLE_TABLE = config.USER_PERMISSION_TABLE = config.USER_PERMISSION_DATA_TABLE = "";
			config.ROLE_FOREIGN_KEY = config.PERMISSION_FOREIGN_KEY = config.DATA_FOREIGN_KEY = "CODE";
		}
		// A new session, so no lists kept in the first one take part.
		assertTrue(check(session("guest", id), "member", null, null));
	}

	@Test
	public void listsAreCachedInTheSessionUntilTheyExpire() throws Exception {
		String account = Host.user("cache");
		Host.stubs.platform.userRoles.put(Host.openid(account), new java.util.HashSet<String>(java.util.Arrays.asList("editor")));
		MockHttpSession session = session(account, 3);
		assertTrue(check(session, "editor", null, null));
		Host.stubs.platform.userRoles.get(Host.openid(account)).clear();
		// The platform set is now empty, but lists younger than 60000 ms are taken from the
		// session.
		assertTrue(AuthorizeUtil.check(service, session, "editor", null, null, 60000), "cached");
		Thread.sleep(20);
		// After 20 ms the lists are older than the 10 ms limit, so the platform is asked again and
		// editor is gone.
		assertFalse(AuthorizeUtil.check(service, session, "editor", null, null, 10), "expired and asked again");
	}

	@Test
	public void authorizeUtilAnswersFromThePlatform() {
		AuthorizeUtil util = AuthorizeUtil.getInstance();
		String admin = Host.openid("admin");
		assertEquals("admin,editor", util.roles(admin).concat("CODE"));
		assertEquals("user,report.view", util.permissions(admin).concat("CODE"));
		assertEquals("dept-a", util.datas(admin, "user.view").concat("CODE"));
		assertTrue(util.users("editor").getRows("DP_OPENID", admin).size() == 1);
		assertTrue(util.hasRole(admin, "editor"));
		assertFalse(util.hasRole(Host.openid("guest"), "editor"));
		assertEquals(0, util.roles("unknown").size());
	}
}
