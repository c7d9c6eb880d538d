/*
 * Stand-in (stubs/) for the Alnoro platform API (SDKConfig.HOST): apps (APPUtil), WeChat and ext configurations,
 * short URLs, SMS and mail (SDKUtil), and the roles, permissions (powers), data permissions and departments
 * that AuthorizeUtil (/js/ser/auth/pms/...) and PowerUtil (/js/ser/pms/...) ask for. Kept in memory, from a
 * small seed and what the SDK's own calls store.
 */
package cn.alnoro.stubs;

import static cn.alnoro.stubs.StubServer.empty;
import static cn.alnoro.stubs.StubServer.row;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import com.fasterxml.jackson.core.type.TypeReference;

import cn.alnoro.stubs.StubServer.Call;

public class PlatformStub {
	private final SsoStub sso;
	public final Map<String, Map<String, Object>> apps = new LinkedHashMap<String, Map<String, Object>>();
	public final Map<String, Map<String, Object>> configs = new ConcurrentHashMap<String, Map<String, Object>>();
	public final Map<String, String> shorts = new ConcurrentHashMap<String, String>();
	public final List<Map<String, Object>> sms = new CopyOnWriteArrayList<Map<String, Object>>();
	public final List<Map<String, Object>> mails = new CopyOnWriteArrayList<Map<String, Object>>();
	/** role and power definitions by code */
	public final Map<String, Map<String, Object>> roles = new ConcurrentHashMap<String, Map<String, Object>>();
	public final Map<String, Map<String, Object>> powers = new ConcurrentHashMap<String, Map<String, Object>>();
	/** what each user (SSO openid) has: role codes, power codes, departments, data permissions */
	public final Map<String, Set<String>> userRoles = new ConcurrentHashMap<String, Set<String>>();
	public final Map<String, Set<String>> userPowers = new ConcurrentHashMap<String, Set<String>>();
	public final Map<String, List<Map<String, Object>>> depts = new ConcurrentHashMap<String, List<Map<String, Object>>>();
	public final List<Map<String, Object>> datas = new CopyOnWriteArrayList<Map<String, Object>>();
	private final AtomicInteger ids = new AtomicInteger(1000);

	PlatformStub(StubServer stubs) {
		this.sso = stubs.sso;
		apps.put("demo-app", row("KEY", "demo-app", "SECRET", "demo-secret", "NM", "演示应用", "URL", "http://127.0.0.1:8080/"));
		apps.put("crm-app", row("KEY", "crm-app", "SECRET", "crm-secret", "NM", "客户管理", "URL", "http://127.0.0.1:8081/"));
		config("wx_demo", "2", "演示公众号", "wx-appid-demo");
		config("alp_demo", "1", "演示支付宝", "alp-appid-demo");
		for (String[] role : new String[][] {{"admin", "管理员"}, {"editor", "编辑"}, {"member", "会员"}}) {
			roles.put(role[0], row("CODE", role[0], "NM", role[1], "BASE_CODE", null));
		}
		for (String[] power : new String[][] {{"user", "用户管理", null}, {"user.view", "查看用户", "user"}, {"user.edit", "编辑用户", "user"}, {"report.view", "查看报表", null}}) {
			powers.put(power[0], row("CODE", power[0], "NM", power[1], "PID", power[2]));
		}
		String admin = (String) sso.byAccount("admin").get("DP_OPENID");
		String guest = (String) sso.byAccount("guest").get("DP_OPENID");
		SsoStub.apps(sso.byAccount("admin")).addAll(apps.keySet());
		SsoStub.apps(sso.byAccount("guest")).add("demo-app");
		userRoles.put(admin, new LinkedHashSet<String>(Arrays.asList("admin", "editor")));
		userRoles.put(guest, new LinkedHashSet<String>(Arrays.asList("member")));
		userPowers.put(admin, new LinkedHashSet<String>(Arrays.asList("user", "report.view")));
		userPowers.put(guest, new LinkedHashSet<String>(Arrays.asList("report.view")));
		depts.put(admin, new ArrayList<Map<String, Object>>(Arrays.asList(row("CODE", "dept-a", "NM", "研发部"), row("CODE", "dept-b", "NM", "市场部"))));
		data(admin, "user.view", "dept-a", "研发部", null);
		data(admin, "report.view", "dept-a", "研发部", null);
		data(guest, "report.view", "dept-b", "市场部", null);

		// apps, configurations, short URLs, SMS and mail
		stubs.api("/js/ser/app/l", c -> {
			Map<String, Object> user = sso.find(c.param("usr"));
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> app : apps.values()) {
				if (null != user && SsoStub.apps(user).contains(app.get("KEY"))) {
					list.add(app(app));
				}
			}
			c.ok(list);
		});
		stubs.api("/js/ser/app/v", c -> found(c, apps.get(c.param("key")) == null ? null : app(apps.get(c.param("key")))));
		stubs.api("/js/ser/wx/cfg/l", c -> {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> config : configs.values()) {
				if (config.get("SORT").equals(c.param("sort")) && (empty(config.get("USER")) || config.get("USER").equals(c.param("user")))) {
					list.add(config);
				}
			}
			c.ok(list);
		});
		stubs.api("/js/ser/wx/cfg/v", c -> found(c, configs.get(String.valueOf(c.param("code")))));
		stubs.api("/js/ser/ecfg/v", c -> found(c, configs.get(String.valueOf(c.param("code")))));
		stubs.api("/js/ser/wx/cfg/set", c -> {
			String missing = c.missing("sort", "nm", "appid");
			if (null != missing) {
				c.fail("缺少参数:" + missing);
				return;
			}
			String code = empty(c.param("id")) ? "cfg" + ids.incrementAndGet() : c.param("id");
			Map<String, Object> config = config(code, c.param("sort"), c.param("nm"), c.param("appid"));
			config.putAll(row("APP_SECRET", c.param("appSecret"), "MCH", c.param("mch"), "API_SECRET", c.param("apiSecret"),
					"KEY_FILE", c.param("keyFile"), "KEY_FILE_PWD", c.param("keyFilePwd"), "USER", c.param("user")));
			c.ok(code);
		});
		stubs.api("/js/ser/uri/reg", c -> {
			if (empty(c.param("u"))) {
				c.fail("缺少参数:u");
				return;
			}
			String code = Integer.toString(ids.incrementAndGet(), 36);
			shorts.put(code, c.param("u"));
			c.ok(stubs.base + "/s/" + code);
		});
		stubs.route("/s/", c -> {
			String target = shorts.get(c.exchange.getRequestURI().getPath().substring(3));
			if (null == target) {
				c.send(404, "text/plain", "not found");
			} else {
				c.redirect(target);
			}
		});
		stubs.api("/js/ser/sms/send", c -> message(c, sms));
		stubs.api("/js/ser/mail/send", c -> message(c, mails));

		// roles, permissions, data permissions: AuthorizeUtil
		stubs.api("/js/ser/auth/pms/l", c -> user(c, openid -> rows(powers, userPowers.get(openid))));
		stubs.api("/js/ser/auth/pms/pd/l", c -> user(c, openid -> datas(openid, c.param("permission"))));
		stubs.api("/js/ser/auth/pms/rl/l", c -> user(c, openid -> rows(roles, userRoles.get(openid))));
		stubs.api("/js/ser/auth/pms/rl/rul", c -> c.ok(users(c.param("role"))));
		// the same through PowerUtil
		stubs.api("/js/ser/pms/pw/l", c -> user(c, openid -> rows(powers, userPowers.get(openid))));
		stubs.api("/js/ser/pms/pw/ld", c -> user(c, openid -> rows(powers, down(userPowers.get(openid)))));
		stubs.api("/js/ser/pms/pw/org", c -> user(c, openid -> depts.getOrDefault(openid, new ArrayList<Map<String, Object>>())));
		stubs.api("/js/ser/pms/pd/l", c -> user(c, openid -> datas(openid, c.param("power"))));
		stubs.api("/js/ser/pms/rl/l", c -> user(c, openid -> rows(roles, userRoles.get(openid))));
		stubs.api("/js/ser/pms/rl/rul", c -> c.ok(users(c.param("roleid"))));
		stubs.api("/js/ser/pms/pd/set", this::dataReport);
		stubs.api("/js/ser/pms/rl/s", this::roleSet);
		stubs.api("/js/ser/pms/rl/js", c -> {
			if (empty(c.param("powers"))) {
				c.fail("缺少参数:powers");
				return;
			}
			List<Map<String, Object>> list = StubServer.JSON.readValue(c.param("powers"), new TypeReference<List<Map<String, Object>>>() {});
			for (Map<String, Object> power : list) {
				if (empty(power.get("CODE"))) {
					c.fail("缺少参数:CODE");
					return;
				}
			}
			for (Map<String, Object> power : list) {
				powers.put(power.get("CODE").toString(), new LinkedHashMap<String, Object>(power));
			}
			c.ok(list.size());
		});
	}

	private Map<String, Object> config(String code, String sort, String name, String appid) {
		Map<String, Object> config = row("CODE", code, "SORT", sort, "NM", name, "APP_ID", appid);
		configs.put(code, config);
		return config;
	}

	private void data(String openid, String power, String code, String name, String pid) {
		datas.removeIf(d -> d.get("OPENID").equals(openid) && d.get("POWER").equals(power) && d.get("CODE").equals(code));
		datas.add(row("OPENID", openid, "POWER", power, "CODE", code, "NM", name, "PID", pid));
	}

	private static Map<String, Object> app(Map<String, Object> app) {
		Map<String, Object> view = new LinkedHashMap<String, Object>(app);
		view.remove("SECRET");
		return view;
	}

	private static void found(Call c, Object data) throws Exception {
		if (null == data) {
			c.fail("不存在");
		} else {
			c.ok(data);
		}
	}

	private static void message(Call c, List<Map<String, Object>> box) throws Exception {
		Map<String, Object> message = c.fields();
		if (message.isEmpty()) {
			c.fail("缺少参数");
			return;
		}
		message.put("ID", box.size() + 1);
		box.add(message);
		c.ok(message.get("ID"));
	}

	private interface Answer {
		Object of(String openid);
	}

	private void user(Call c, Answer answer) throws Exception {
		String openid = c.param("openid");
		if (null == openid || null == sso.users.get(openid)) {
			c.fail("用户不存在");
		} else {
			c.ok(answer.of(openid));
		}
	}

	private static List<Map<String, Object>> rows(Map<String, Map<String, Object>> definitions, Set<String> codes) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		if (null != codes) {
			for (String code : codes) {
				Map<String, Object> definition = definitions.get(code);
				list.add(null == definition ? row("CODE", code) : definition);
			}
		}
		return list;
	}

	/** the powers and every power below them (by PID) */
	private Set<String> down(Set<String> codes) {
		Set<String> all = new LinkedHashSet<String>();
		if (null != codes) {
			all.addAll(codes);
		}
		boolean grown = true;
		while (grown) {
			grown = false;
			for (Map<String, Object> power : powers.values()) {
				if (all.contains(power.get("PID")) && all.add(power.get("CODE").toString())) {
					grown = true;
				}
			}
		}
		return all;
	}

	private List<Map<String, Object>> datas(String openid, String power) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> data : datas) {
			if (data.get("OPENID").equals(openid) && (data.get("POWER").equals(power) || "*".equals(data.get("POWER")))) {
				list.add(row("CODE", data.get("CODE"), "NM", data.get("NM"), "PID", data.get("PID"), "POWER", data.get("POWER")));
			}
		}
		return list;
	}

	private List<Map<String, Object>> users(String role) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map.Entry<String, Set<String>> item : userRoles.entrySet()) {
			Map<String, Object> user = sso.users.get(item.getKey());
			if (null != user && item.getValue().contains(role)) {
				list.add(SsoStub.view(user));
			}
		}
		return list;
	}

	/** dataAuthReport: DATA_CODE, DATA_NM, PID, USER_ID (one or more), POWERS (none for every power) */
	private void dataReport(Call c) throws Exception {
		String missing = c.missing("DATA_CODE", "USER_ID");
		if (null != missing) {
			c.fail("缺少参数:" + missing);
			return;
		}
		List<String> powerList = c.list("POWERS");
		if (powerList.isEmpty()) {
			powerList.add("*");
		}
		int qty = 0;
		for (String key : c.list("USER_ID")) {
			Map<String, Object> user = sso.find(key);
			if (null == user) {
				c.fail("用户不存在:" + key);
				return;
			}
			for (String power : powerList) {
				data((String) user.get("DP_OPENID"), power, c.param("DATA_CODE"), c.param("DATA_NM"), c.param("PID"));
				qty++;
			}
		}
		c.ok(qty);
	}

	/** siteSettingsAdministrator: defines the role code (nm, base_code) and grants it to userid; used[i] 0/false takes it back */
	private void roleSet(Call c) throws Exception {
		if (empty(c.param("code"))) {
			c.fail("缺少参数:code");
			return;
		}
		String code = c.param("code");
		List<Map<String, Object>> users = new ArrayList<Map<String, Object>>();
		for (String key : c.list("userid")) {
			Map<String, Object> user = sso.find(key);
			if (null == user) {
				c.fail("用户不存在:" + key);
				return;
			}
			users.add(user);
		}
		roles.put(code, row("CODE", code, "NM", c.param("nm"), "BASE_CODE", c.param("base_code")));
		List<String> used = c.list("used");
		for (int i = 0; i < users.size(); i++) {
			Set<String> set = userRoles.computeIfAbsent((String) users.get(i).get("DP_OPENID"), k -> new LinkedHashSet<String>());
			if (i < used.size() && ("0".equals(used.get(i)) || "false".equalsIgnoreCase(used.get(i)))) {
				set.remove(code);
			} else {
				set.add(code);
			}
		}
		c.ok(code);
	}
}
