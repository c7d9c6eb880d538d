/*
 * Checks what the example host renders and logs through real requests: the authorization tags and
 * SSO links on the index page for two users, the JSON answer and collector report for a thrown
 * exception, and the request log written to standard error when debug is on.
 */
package cn.alnoro.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import org.anyline.entity.DataRow;
import org.anyline.util.ConfigTable;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cn.alnoro.example.Host.Browser;

/** JSP tags, error answers, request log, through the example host */
public class PageTest {

	@BeforeAll
	public static void start() throws Exception {
		Host.start();
	}

	@Test
	public void tagsPrintTheirBodyOrElseAndTheSsoLinks() throws Exception {
		Browser admin = new Browser();
		admin.login("admin", "admin123");
		long id = Host.db.queryForObject("SELECT ID FROM sso_user WHERE DP_OPENID = ?", Long.class, Host.openid("admin"));
		// Gives admin's local user row the user.view power in the local table, which the power tag
		// reads; guest gets no such row, so its page shows the else text.
		Host.db.update("INSERT INTO sso_user_power (USER_ID, POWER_CODE) VALUES (?, 'user.view')", id);
		String page = admin.get("/demo/index").body();
		assertTrue(page.contains("<p id=\"authorize\">有admin角色</p>"), page);
		assertTrue(page.contains("<p id=\"power\">有user.view权限(本地表)</p>"), page);
		// The redirect parameter is the current page's full URL percent-encoded with lowercase
		// hex, dots included.
		assertTrue(page.contains("<a href='/web/sso/usr/pwd/set?redirect=http%3a%2f%2f127%2e0%2e0%2e1%3a18080%2fdemo%2findex'>修改密码</a>"), page);
		assertTrue(page.contains("<a href='/web/sso/usr/sf/set?redirect=http%3a%2f%2f127%2e0%2e0%2e1%3a18080%2fdemo%2findex'>安全设置</a>"), page);
		assertTrue(page.contains("al.ajax({\nurl:'/sso/auth/exit',"), page);

		Browser guest = new Browser();
		guest.login("guest", "guest123");
		page = guest.get("/demo/index").body();
		assertTrue(page.contains("<p id=\"authorize\">无admin角色</p>"), page);
		assertTrue(page.contains("<p id=\"power\">无user.view权限(本地表)</p>"), page);
	}

	@Test
	public void anExceptionAnswers500AndReachesTheCollector() throws Exception {
		Browser browser = new Browser();
		browser.login("guest", "guest123");
		DataRow answer = DataRow.parseJson(browser.get("/demo/fail?client=test").body());
		assertEquals(500, answer.getInt("code", 0));
		assertEquals("IllegalStateException", answer.getString("异常类型"));
		String code = answer.getString("异常编号");
		Map<String, Object> report = null;
		// The report reaches the collector asynchronously, so it is polled up to 50 times at 100
		// ms, about five seconds, matched by the exception number from the answer.
		for (int i = 0; i < 50 && null == report; i++) {
			Thread.sleep(100);
			report = Host.stubs.collector.reports.stream().filter(r -> code.equals(r.get("code"))).findFirst().orElse(null);
		}
		assertEquals("示例异常", report.get("title"));
		// The report's param is the raw query string of the failed request.
		assertEquals("client=test", report.get("param"));

		String badNumber = browser.get("/demo/fail?n=1%22%3Cb%3E").body();
		assertFalse(badNumber.contains("<b>"), badNumber);
		// The parsed message holds the tag while the raw body does not, so the angle brackets are
		// escaped in the JSON text.
		assertTrue(DataRow.parseJson(badNumber).getString("message").contains("For input string: \"1\"<b>\""), badNumber);
	}

	@Test
	public void basicInterceptorLogsRequestsWhenDebugIsOn() throws Exception {
		PrintStream err = System.err;
		boolean debug = ConfigTable.IS_DEBUG;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// System.err is swapped for a buffer; the stream and the debug flag are restored in
		// finally since both are JVM-wide.
		System.setErr(new PrintStream(log, true, "UTF-8"));
		try {
			ConfigTable.IS_DEBUG = false;
			new Browser().get("/sso/auth/etmq?quiet=1");
			ConfigTable.IS_DEBUG = true;
			new Browser().get("/sso/auth/etmq?app=x&openid=o1", "Referer", "http://127.0.0.1/from");
		} finally {
			System.setErr(err);
			ConfigTable.IS_DEBUG = debug;
		}
		String text = log.toString("UTF-8");
		// The first request, made with debug off, must leave no trace in the log.
		assertFalse(text.contains("quiet=1"), text);
		assertTrue(text.contains("[referer:http://127.0.0.1/from]"), text);
		assertTrue(text.contains("[request url:" + Host.BASE + "/sso/auth/etmq?app=x&openid=o1]"), text);
		assertTrue(text.contains("[kv:|app=x|openid=o1]"), text);
	}
}
