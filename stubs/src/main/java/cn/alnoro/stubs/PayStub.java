/*
 * Stand-in (stubs/) for the Alnoro pay server (billing, plain stand-in): prepay ids for orders
 * (/js/ser/pay/call/pre), the pay page PayUtil.call links to (/wap/hm/pay/call/req, which checks the
 * merchant's signature and shows the order; nothing can be paid here, so every order stays unpaid),
 * red packets (/js/ser/pay/rpk/send) and transfers (/js/ser/pay/tsf/exe), recorded in memory.
 */
package cn.alnoro.stubs;

import static cn.alnoro.stubs.StubServer.html;
import static cn.alnoro.stubs.StubServer.row;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.alnoro.stubs.StubServer.Call;

public class PayStub {
	public final Map<String, Map<String, Object>> merchants = new LinkedHashMap<String, Map<String, Object>>();
	/** orders by prepay id */
	public final Map<String, Map<String, Object>> orders = new ConcurrentHashMap<String, Map<String, Object>>();
	public final List<Map<String, Object>> redpacks = new CopyOnWriteArrayList<Map<String, Object>>();
	public final List<Map<String, Object>> transfers = new CopyOnWriteArrayList<Map<String, Object>>();

	PayStub(StubServer stubs) {
		merchants.put("mch-demo", row("MCH_ID", "mch-demo", "API_SECRET", "mch-secret", "APP", "demo-app"));

		stubs.api("/js/ser/pay/call/pre", c -> {
			String refusal = refusal(c, "mch", "order", "price", "notify", "callback");
			if (null != refusal) {
				c.fail(refusal);
				return;
			}
			for (Map<String, Object> order : orders.values()) {
				if (order.get("MCH").equals(c.param("mch")) && order.get("ORDER").equals(c.param("order"))) {
					if (order.get("PRICE").equals(c.number("price"))) {
						c.ok(order.get("PREID"));
					} else {
						c.fail("订单号重复");
					}
					return;
				}
			}
			String preid = "pre" + UUID.randomUUID().toString().replace("-", "");
			orders.put(preid, row("PREID", preid, "MCH", c.param("mch"), "ORDER", c.param("order"), "PRICE", c.number("price"),
					"NOTIFY", c.param("notify"), "CALLBACK", c.param("callback"), "STATUS", "未支付"));
			c.ok(preid);
		});
		stubs.route("/wap/hm/pay/call/req", c -> {
			Map<String, Object> merchant = merchants.get(String.valueOf(c.param("mch")));
			if (null == merchant || !StubServer.verify(c.params, (String) merchant.get("API_SECRET"))) {
				c.page(403, "支付", "<p>签名验证失败</p>");
				return;
			}
			Map<String, Object> order = orders.get(String.valueOf(c.param("preid")));
			if (null == order || !order.get("MCH").equals(c.param("mch"))) {
				c.page(404, "支付", "<p>订单不存在</p>");
				return;
			}
			c.page(200, "支付", "<p>订单号: <span class=\"order\">" + html(order.get("ORDER")) + "</span></p><p>金额: "
					+ String.format("%.2f", (Integer) order.get("PRICE") / 100.0) + " 元</p><p>状态: <span class=\"status\">"
					+ html(order.get("STATUS")) + "</span></p><p>(本地替身，不能支付)</p><a href=\"" + html(order.get("CALLBACK")) + "\">返回</a>");
		});
		stubs.api("/js/ser/pay/rpk/send", c -> record(c, redpacks, "RP", "mch", "openid", "sender", "att", "wish"));
		stubs.api("/js/ser/pay/tsf/exe", c -> record(c, transfers, "TF", "mch", "openid"));
	}

	/** why a call for the merchant, with a price and the required fields, is refused, or null */
	private String refusal(Call c, String... required) {
		String missing = c.missing(required);
		if (null != missing) {
			return "缺少参数:" + missing;
		}
		if (!merchants.containsKey(c.param("mch"))) {
			return "商户不存在";
		}
		return c.number("price") <= 0 ? "金额错误" : null;
	}

	private void record(Call c, List<Map<String, Object>> list, String prefix, String... required) throws Exception {
		String refusal = refusal(c, required);
		if (null != refusal) {
			c.fail(refusal);
		} else {
			Map<String, Object> item = c.fields();
			String id = prefix + System.currentTimeMillis() + (list.size() + 1);
			item.put("ID", id);
			list.add(item);
			c.ok(id);
		}
	}
}
