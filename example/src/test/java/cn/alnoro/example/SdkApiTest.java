/*
 * Calls SDKUtil, APPUtil and PayUtil with the example's settings against the stub servers and
 * checks both answers and refusals. Success tests read what the stubs recorded, such as the last
 * SMS or the stored redpacks and transfers; refusal tests leave out or spoil one input and check
 * the exception message it brings. One test registers an extra named SDK configuration and reads
 * through it.
 */
package cn.alnoro.example;

import static cn.alnoro.example.Host.location;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cn.alnoro.example.Host.Browser;
import cn.alnoro.sdk.pay.entity.PayOrder;
import cn.alnoro.sdk.pay.util.PayConfig;
import cn.alnoro.sdk.pay.util.PayUtil;
import cn.alnoro.sdk.util.APPUtil;
import cn.alnoro.sdk.util.SDKConfig;
import cn.alnoro.sdk.util.SDKUtil;

/** Platform API, app directory, pay: the SDK's calls with the example's settings against the stand-ins */
public class SdkApiTest {

	@BeforeAll
	public static void start() throws Exception {
		Host.start();
	}

	private static Map<String, Object> map(String... kvs) {
		Map<String, Object> map = new HashMap<String, Object>();
		// Arguments are key, value pairs; an odd last key is dropped.
		for (int i = 0; i + 1 < kvs.length; i += 2) {
			map.put(kvs[i], kvs[i + 1]);
		}
		return map;
	}

	@Test
	public void platformApi() throws Exception {
		SDKUtil sdk = SDKUtil.getInstance();
		// A time-based code makes each run save a new configuration.
		String code = "wx" + System.nanoTime();
		sdk.saveWXConfig("u1", SDKConfig.AGENT_CONFIG_SORT.WX_MP, code, "公众号", "appid-1", "s", "m", "as", "kf", "kp");
		assertEquals("appid-1", sdk.getWXConfig(code).getString("APP_ID"));
		// The list is filtered by owner and kind and must hold the saved code once.
		assertTrue(sdk.getWXConfigs("u1", SDKConfig.AGENT_CONFIG_SORT.WX_MP).getRows("CODE", code).size() == 1);
		assertEquals("alp-appid-demo", sdk.getExtConfig("alp_demo").getString("APP_ID"));

		String shortUri = sdk.createShortUri("http://127.0.0.1:18080/demo/index?a=1");
		// Following the short URI from a fresh browser answers a redirect to the original address.
		assertEquals("http://127.0.0.1:18080/demo/index?a=1", location(new Browser().get(shortUri)));

		assertTrue(sdk.api(SDKConfig.URL.SMS, map("mobile", "13800000000", "content", "验证码 1234")).getBoolean("result", false));
		// api takes either a URL constant or a full URL; here the mail path is joined to the stub
		// server's address.
		assertTrue(sdk.api("http://127.0.0.1:18090" + SDKConfig.URL.MAIL.getCode(), map("to", "a@example.com")).getBoolean("result", false));
		assertEquals("验证码 1234", Host.stubs.platform.sms.get(Host.stubs.platform.sms.size() - 1).get("content"));
		assertEquals("本机地址", sdk.ipLocation("127.0.0.1"));
	}

	@Test
	public void platformApiRefusals() {
		SDKUtil sdk = SDKUtil.getInstance();
		// Empty fields are refused by an exception whose message names nm.
		Exception refused = assertThrows(Exception.class, () -> sdk.saveWXConfig("u1", SDKConfig.AGENT_CONFIG_SORT.WX_MP, "", "", "", "", "", "", "", ""));
		assertEquals("缺少参数:nm", refused.getMessage());
		assertNull(sdk.createShortUri(""));
		assertNull(sdk.getWXConfig("nope"));
		assertEquals("", sdk.ipLocation("8.8.8.8"));
		// Registers a configuration named nolocation whose location service points at a path the
		// stub answers with an error page, so ipLocation gives an empty string.
		SDKConfig.parse("<configs><config key=\"nolocation\"><property key=\"IP_LOCATION_HOST\">http://127.0.0.1:18090/none</property></config></configs>");
		assertEquals("", SDKUtil.getInstance("nolocation").ipLocation("127.0.0.1"), "the location service answers an error page");
	}

	@Test
	public void appDirectory() {
		APPUtil apps = APPUtil.getInstance();
		assertEquals("demo-app,crm-app", apps.list(Host.openid("admin")).concat("KEY"));
		assertEquals("客户管理", apps.info("crm-app").getString("NM"));
		// An unknown key gives null rather than an empty row.
		assertNull(apps.info("nope"));
	}

	private static PayOrder order(String number, int price, String callback) {
		PayOrder order = new PayOrder();
		order.setOrder(number);
		order.setPrice(price);
		order.setCallback(callback);
		return order;
	}

	@Test
	public void pay() throws Exception {
		PayUtil pay = PayUtil.getInstance();
		PayOrder order = order("O" + System.nanoTime(), 1250, "http://127.0.0.1:18080/demo/index");
		// pre returns a pre-pay ID and fills the order's merchant from the pay settings.
		String preid = pay.pre(order);
		assertTrue(preid.startsWith("pre"));
		assertEquals("mch-demo", order.getMch());
		String page = new Browser().get(pay.call(preid)).body();
		// Prices are in cents: 1250 is shown as 12.50.
		assertTrue(page.contains("12.50 元") && page.contains("未支付"), page);
		assertTrue(pay.call(order).contains("preid=" + preid));
		// The URL from call carries a sign parameter; replacing its value makes the stub refuse
		// with 403.
		assertEquals(403, new Browser().get(pay.call(preid).replaceAll("sign=\\w+", "sign=BAD")).statusCode());

		assertTrue(pay.sendRedpack(1, "", "商户", Host.openid("guest"), 100, "活动", "祝福", "备注").startsWith("RP"));
		assertTrue(pay.withdraw(Host.openid("guest"), 50, "提现").startsWith("TF"));
		// One redpack and one transfer are expected in the stubs' records.
		assertEquals(2, Host.stubs.pay.redpacks.size() + Host.stubs.pay.transfers.size());
	}

	@Test
	public void payRefusals() throws Exception {
		PayUtil pay = PayUtil.getInstance();
		assertEquals("参数异常", assertThrows(Exception.class, () -> pay.pre(null)).getMessage());
		assertEquals("未设置订单号", assertThrows(Exception.class, () -> pay.pre(order(null, 1, "/"))).getMessage());
		assertEquals("未设置支付金额", assertThrows(Exception.class, () -> pay.pre(order("O1", 0, "/"))).getMessage());
		assertEquals("未设置返回地址", assertThrows(Exception.class, () -> pay.pre(order("O1", 1, null))).getMessage());
		PayConfig config = pay.getConfig();
		String notify = config.NOTIFY_URL;
		// PayConfig is shared, so NOTIFY_URL is emptied only inside try and restored in finally.
		config.NOTIFY_URL = "";
		try {
			assertEquals("未设置回调地址", assertThrows(Exception.class, () -> pay.pre(order("O1", 1, "/"))).getMessage());
		} finally {
			config.NOTIFY_URL = notify;
		}
		assertEquals("未获取支付订单号", assertThrows(Exception.class, () -> pay.call("")).getMessage());
		assertEquals("缺少参数:openid", assertThrows(Exception.class, () -> pay.sendRedpack(1, "", "商户", "", 100, "活动", "祝福", "")).getMessage());
		assertEquals("金额错误", assertThrows(Exception.class, () -> pay.withdraw(Host.openid("guest"), 0, "")).getMessage());
	}
}
