/*
 * Stand-in (stubs/) for the Alnoro SSO server (a sign-in service, plain stand-in): the server calls under
 * /js/ser/... that SSOUtil, AuthController, PasswordController and SafeSetController make, and the pages a
 * browser is sent to: login (/{web|wap}/usr/auth/lg), change password (/{web|wap}/usr/pwd/set) and security
 * settings (/{web|wap}/usr/sf/set). Users come from a small seed plus reg; everything is kept in memory.
 */
package cn.alnoro.stubs;

import static cn.alnoro.stubs.StubServer.empty;
import static cn.alnoro.stubs.StubServer.html;
import static cn.alnoro.stubs.StubServer.row;
import static cn.alnoro.stubs.StubServer.url;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import cn.alnoro.stubs.StubServer.Call;

public class SsoStub {
	/** users by their SSO openid (DP_OPENID, derived from the account they were made with) */
	public final Map<String, Map<String, Object>> users = new ConcurrentHashMap<String, Map<String, Object>>();
	/** login tokens: token -> openid */
	public final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
	/** purpose tokens for the password and security pages: token -> {OPENID, REDIRECT, CALLBACK} */
	public final Map<String, Map<String, Object>> purposes = new ConcurrentHashMap<String, Map<String, Object>>();
	/** openids the SDK signed out through /js/ser/auth/exit */
	public final List<String> exits = new ArrayList<String>();
	private final AtomicInteger ids = new AtomicInteger();

	SsoStub(StubServer stubs) {
		Map<String, Object> admin = add("admin", "admin123", "管理员", "13800000001");
		ext(admin, "wx_demo", "wx-admin", "union-admin", "wx-appid-demo");
		add("guest", "guest123", "访客", "13800000002");

		for (String client : new String[] {"web", "wap"}) {
			stubs.route("/" + client + "/usr/auth/lg", this::login);
			stubs.route("/" + client + "/usr/pwd/set", this::password);
			stubs.route("/" + client + "/usr/sf/set", this::safeSet);
		}
		stubs.route("/js/ser/pps/stk", this::purposeToken);
		stubs.api("/js/ser/auth/login", c -> {
			String openid = null == c.param("token") ? null : tokens.remove(c.param("token"));
			Map<String, Object> user = null == openid ? null : users.get(openid);
			if (null == user) {
				c.fail("token无效或已过期");
			} else if (locked(user)) {
				c.fail("帐号锁定");
			} else {
				apps(user).add(c.param("app"));
				c.ok(openid);
			}
		});
		stubs.api("/js/ser/auth/exit", c -> {
			if (null == users.get(c.param("openid"))) {
				c.fail("用户不存在");
				return;
			}
			exits.add(c.param("openid"));
			c.ok(c.param("openid"));
		});
		stubs.api("/js/ser/usr/reg", c -> {
			String missing = c.missing("act", "pwd");
			if (null != missing) {
				c.fail("缺少参数:" + missing);
			} else if (null != byAccount(c.param("act"))) {
				c.fail("帐号已存在");
			} else {
				Map<String, Object> user = add(c.param("act"), c.param("pwd"), c.param("act"), null);
				user.put("FLAG", c.param("uf"));
				c.ok(view(user));
			}
		});
		stubs.api("/js/ser/auth/wx_app_login", c -> {
			if (empty(c.param("code")) || empty(c.param("cfg"))) {
				c.fail("缺少参数:code,cfg");
				return;
			}
			String extOpenid = empty(c.param("openid")) ? "wx-" + c.param("code") : c.param("openid");
			Map<String, Object> user = byExt(c.param("cfg"), extOpenid);
			if (null == user) {
				user = add("wx_" + extOpenid, UUID.randomUUID().toString(), "微信用户", null);
				ext(user, c.param("cfg"), extOpenid, null, c.param("cfg"));
			}
			c.ok(info(user, c.param("cfg")));
		});
		stubs.api("/js/ser/usr/lck", c -> user(c, user -> user.put("LOCK", 1)));
		stubs.api("/js/ser/usr/ulck", c -> user(c, user -> user.put("LOCK", 0)));
		stubs.api("/js/ser/usr/del", c -> user(c, user -> users.remove(user.get("DP_OPENID"))));
		stubs.api("/js/ser/pwd/set", c -> {
			if (empty(c.param("pwd"))) {
				c.fail("缺少参数:pwd");
				return;
			}
			user(c, user -> user.put("PWD", c.param("pwd")));
		});
		stubs.api("/js/ser/pwd/upt", c -> {
			Map<String, Object> user = users.get(String.valueOf(c.param("openid")));
			if (null == user) {
				c.fail("用户不存在");
			} else if (!String.valueOf(user.get("PWD")).equals(c.param("pwd0"))) {
				c.fail("原密码错误");
			} else if (empty(c.param("pwd1"))) {
				c.fail("缺少参数:pwd1");
			} else {
				user.put("PWD", c.param("pwd1"));
				c.ok(c.param("openid"));
			}
		});
		stubs.api("/js/ser/auth/ro", c -> user(c, user -> apps(user).remove(c.param("app"))));
		stubs.api("/js/ser/usr/uauth", c -> user(c, user -> apps(user).remove(c.param("app"))));
		stubs.api("/js/ser/usr/exts", c -> c.ok(null != byAccount(c.param("act"))));
		stubs.api("/js/ser/auth/goa", c -> found(c, byAccount(c.param("act"))));
		stubs.api("/js/ser/auth/goc", c -> {
			Map<String, Object> user = null;
			for (Map<String, Object> item : users.values()) {
				if (item.get("CODE").equals(c.param("code"))) {
					user = item;
				}
			}
			found(c, user);
		});
		stubs.api("/js/ser/usr/sact", c -> {
			Map<String, Object> other = byAccount(c.param("act"));
			if (empty(c.param("act"))) {
				c.fail("缺少参数:act");
			} else if (null != other && !other.get("DP_OPENID").equals(c.param("openid"))) {
				c.fail("帐号已存在");
			} else {
				user(c, user -> user.put("ACCOUNT", c.param("act")));
			}
		});
		stubs.api("/js/ser/usr/geop", c -> {
			Map<String, Object> user = users.get(String.valueOf(c.param("openid")));
			Object ext = null == user ? null : exts(user).get(c.param("ext"));
			if (null == ext) {
				c.fail("未绑定" + c.param("ext"));
			} else {
				c.ok(ext);
			}
		});
		stubs.api("/js/ser/usr/auth", c -> {
			String openid = null == c.param("rdm") ? null : tokens.get(c.param("rdm"));
			Map<String, Object> user = null == openid ? null : users.get(openid);
			if (null == user) {
				c.fail("rdm无效");
				return;
			}
			apps(user).add(c.param("app"));
			c.ok(view(user));
		});
		stubs.api("/js/ser/usr/info", c -> {
			Map<String, Object> user = users.get(String.valueOf(c.param("openid")));
			if (null == user) {
				c.fail("用户不存在");
			} else {
				c.ok(info(user, c.param("ext")));
			}
		});
	}

	private Map<String, Object> add(String account, String password, String name, String mobile) {
		int id = ids.incrementAndGet();
		Map<String, Object> user = row("ID", id, "DP_OPENID", "u" + UUID.nameUUIDFromBytes(account.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "").substring(0, 16),
				"ACCOUNT", account, "PWD", password, "NM", name, "CODE", String.format("U%03d", id), "MOBILE", mobile, "EMAIL", null,
				"LOCK", 0, "EXT", new LinkedHashMap<String, Object>(), "APPS", new LinkedHashSet<String>());
		users.put((String) user.get("DP_OPENID"), user);
		return user;
	}

	private static void ext(Map<String, Object> user, String cfg, String openid, String unionid, String appid) {
		exts(user).put(cfg, row("OPENID", openid, "UNIONID", unionid, "EXT_APP_ID", appid, "EXT_CONFIG_CODE", cfg));
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> exts(Map<String, Object> user) {
		return (Map<String, Object>) user.get("EXT");
	}

	@SuppressWarnings("unchecked")
	public static Set<String> apps(Map<String, Object> user) {
		return (Set<String>) user.get("APPS");
	}

	private static boolean locked(Map<String, Object> user) {
		return Integer.valueOf(1).equals(user.get("LOCK"));
	}

	public Map<String, Object> byAccount(String account) {
		for (Map<String, Object> user : users.values()) {
			if (user.get("ACCOUNT").equals(account)) {
				return user;
			}
		}
		return null;
	}

	/** a user by SSO openid, account or ID */
	public Map<String, Object> find(String key) {
		for (Map<String, Object> user : users.values()) {
			if (user.get("DP_OPENID").equals(key) || user.get("ACCOUNT").equals(key) || user.get("ID").toString().equals(key)) {
				return user;
			}
		}
		return null;
	}

	private Map<String, Object> byExt(String cfg, String openid) {
		for (Map<String, Object> user : users.values()) {
			Object ext = exts(user).get(cfg);
			if (null != ext && openid.equals(((Map<?, ?>) ext).get("OPENID"))) {
				return user;
			}
		}
		return null;
	}

	/** what a user is shown as, without password */
	public static Map<String, Object> view(Map<String, Object> user) {
		Map<String, Object> view = new LinkedHashMap<String, Object>(user);
		view.remove("PWD");
		view.remove("EXT");
		view.remove("APPS");
		return view;
	}

	/** the user with the ext openid of one configuration (OPENID, UNIONID, EXT_APP_ID) */
	private static Map<String, Object> info(Map<String, Object> user, String cfg) {
		Map<String, Object> info = view(user);
		Object ext = null == cfg ? null : exts(user).get(cfg);
		if (null != ext) {
			info.putAll((Map<? extends String, ?>) ext);
		}
		return info;
	}

	private interface Change {
		void apply(Map<String, Object> user);
	}

	private void user(Call c, Change change) throws Exception {
		Map<String, Object> user = users.get(String.valueOf(c.param("openid")));
		if (null == user) {
			c.fail("用户不存在");
			return;
		}
		change.apply(user);
		c.ok(c.param("openid"));
	}

	private static void found(Call c, Map<String, Object> user) throws Exception {
		if (null == user) {
			c.fail("用户不存在");
		} else {
			c.ok(user.get("DP_OPENID"));
		}
	}

	/** GET: the login form; POST: checks account and password, then back to the SDK's callback with a token */
	private void login(Call c) throws Exception {
		if (null == c.stubs.app(c.param("app"))) {
			c.page(400, "应用不存在", "<p>app: " + html(c.param("app")) + "</p>");
			return;
		}
		String message = "";
		if (c.post()) {
			Map<String, Object> user = byAccount(c.param("account"));
			if (null == user || !String.valueOf(user.get("PWD")).equals(c.param("password"))) {
				message = "帐号或密码错误";
			} else if (locked(user)) {
				message = "帐号锁定";
			} else {
				String token = UUID.randomUUID().toString().replace("-", "");
				tokens.put(token, (String) user.get("DP_OPENID"));
				String host = c.param("host");
				if (!host.contains(":") && !empty(c.param("point"))) {
					host += ":" + c.param("point");
				}
				String sso = empty(c.param("sso_callback")) ? "/sso/auth/cbk" : c.param("sso_callback");
				c.redirect("http://" + host + sso + "?token=" + token + "&callback=" + url(c.param("callback")) + "&cfg=" + url(c.param("cfg")));
				return;
			}
		}
		StringBuilder form = new StringBuilder("<p class=\"message\">" + html(message) + "</p><form method=\"post\">");
		for (String key : new String[] {"app", "intent", "cfg", "auto", "iv", "openid", "sso_callback", "callback", "host", "point"}) {
			form.append("<input type=\"hidden\" name=\"").append(key).append("\" value=\"").append(html(c.param(key))).append("\">");
		}
		form.append("<label>帐号 <input name=\"account\"></label> <label>密码 <input type=\"password\" name=\"password\"></label>")
				.append(" <button type=\"submit\">登录</button></form>");
		c.page(c.post() ? 401 : 200, "登录", form.toString());
	}

	/** /js/ser/pps/stk: a purpose token for the password and security pages, asked with app key and secret */
	private void purposeToken(Call c) throws Exception {
		Map<String, Object> app = c.app();
		if (null == app || !app.get("SECRET").equals(c.param("secret"))) {
			c.fail("app或secret错误");
			return;
		}
		if (null == users.get(String.valueOf(c.param("openid")))) {
			c.fail("用户不存在");
			return;
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		purposes.put(token, row("OPENID", c.param("openid"), "REDIRECT", c.param("redirect"), "CALLBACK", c.param("callback")));
		c.ok(token);
	}

	private void password(Call c) throws Exception {
		purpose(c, "修改密码", "<label>新密码 <input type=\"password\" name=\"pwd\"></label>", (user, call) -> {
			if (empty(call.param("pwd"))) {
				return "请输入新密码";
			}
			user.put("PWD", call.param("pwd"));
			return null;
		});
	}

	private void safeSet(Call c) throws Exception {
		purpose(c, "安全设置", "<label>手机 <input name=\"mobile\"></label> <label>邮箱 <input name=\"email\"></label>", (user, call) -> {
			if (empty(call.param("mobile")) && empty(call.param("email"))) {
				return "请输入手机或邮箱";
			}
			for (String key : new String[] {"mobile", "email"}) {
				if (!empty(call.param(key))) {
					user.put(key.toUpperCase(), call.param(key));
				}
			}
			return null;
		});
	}

	private interface Save {
		/** @return an error message, or null when saved */
		String save(Map<String, Object> user, Call call);
	}

	/** a page behind a purpose token: GET shows the form, POST saves and goes back to the callback with redirect */
	private void purpose(Call c, String title, String fields, Save save) throws Exception {
		String tk = c.param("tk");
		Map<String, Object> purpose = null == tk ? null : purposes.get(tk);
		Map<String, Object> user = null == purpose ? null : users.get(purpose.get("OPENID"));
		if (null == user) {
			c.page(400, title, "<p>token无效或已过期</p>");
			return;
		}
		String message = "";
		if (c.post()) {
			message = save.save(user, c);
			if (null == message) {
				purposes.remove(tk);
				String callback = (String) purpose.get("CALLBACK");
				c.redirect(callback + (callback.contains("?") ? "&" : "?") + "redirect=" + url((String) purpose.get("REDIRECT")));
				return;
			}
		}
		c.page(c.post() ? 400 : 200, title, "<p class=\"message\">" + html(message) + "</p><p>" + html(user.get("ACCOUNT"))
				+ "</p><form method=\"post\"><input type=\"hidden\" name=\"tk\" value=\"" + html(tk) + "\">" + fields
				+ " <button type=\"submit\">保存</button></form>");
	}
}
