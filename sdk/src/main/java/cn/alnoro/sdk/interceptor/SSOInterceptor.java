/*
 * Requires a logged-in user before a handler runs and otherwise sends the client to an SSO login
 * URL. A session DataRow under the configured key counts as logged in. An optional SSOListener
 * bean, when present, replaces that decision and may put the user into the session itself. For a
 * guest it saves the original URL, picks a config code from the session or from the client type,
 * and builds the login URL with SSOUtil. It then redirects, or for Ajax requests writes JSON or a
 * script. The listener can let the request through before login and can rewrite the login URL.
 */
package cn.alnoro.sdk.interceptor;

import cn.alnoro.sdk.sso.util.SSOConfig;
import cn.alnoro.sdk.sso.util.SSOListener;
import cn.alnoro.sdk.sso.util.SSOUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.anyline.entity.DataRow;
import org.anyline.net.HttpUtil;
import org.anyline.util.BasicUtil;
import org.anyline.web.util.WebUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class SSOInterceptor extends HandlerInterceptorAdapter {
    private String auto = "0";
    private String scope = "";
    private String intent = "";
    private static Logger log = LoggerFactory.getLogger(SSOInterceptor.class);

    /**
     * Injected when a bean named "sso.listener" exists; otherwise preHandle tries to look it up.
     */
    @Autowired(required = false)
    @Qualifier("sso.listener")
    protected SSOListener listener;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        HttpSession session = request.getSession();
        // A failed lookup is swallowed and the field stays null, so the lookup is tried again on
        // the next request.
        if (null == listener) {
            try {
                BeanFactory beanFactory = WebApplicationContextUtils.getRequiredWebApplicationContext(request.getServletContext());
                listener = (SSOListener) beanFactory.getBean("sso.listener");
            } catch (Exception e) {
            }
        }
        log.warn("[登录验证][url:{}][listener:{}]", request.getRequestURL(), listener);

        DataRow user = (DataRow) session.getAttribute(SSOConfig.getInstance().USER_SESSION_KEY);
        boolean chk = false;
        if (null != user) {
            chk = true;
        }
        if (null != listener) {
            // The listener's answer overrides the session check, so it can reject a session user
            // or accept a request without one; the user is read again because the listener may
            // have stored one.
            chk = listener.checkUser(request, response, SSOConfig.getInstance(), user);
            user = (DataRow) session.getAttribute(SSOConfig.getInstance().USER_SESSION_KEY);
        }

        if (!chk) {
            log.warn("[未登录][url:{}]", request.getRequestURL());
            String url = request.getRequestURL().toString();
            String params = request.getQueryString();
            // Merges the query string into the URL unless it is empty or the literal text "null".
            if(BasicUtil.isNotEmpty(params) && !"null".equals(params)){
                url = HttpUtil.mergeParam(url, params);
            }
            // Paths under /sso/auth/ pass without a user, so the login flow's own endpoints stay
            // reachable.
            if (request.getRequestURI().startsWith("/sso/auth/")) {
                return true;
            }
            SSOConfig config = SSOConfig.getInstance();
            if (null != listener) {
                if (listener.beforeLogin(request, response, config)) {
                    return true;
                }
            }
            // The original URL, with its query, is kept under LOGIN_BACK_URL for use after login.
            session.setAttribute("LOGIN_BACK_URL", url);
            String callback = SSOConfig.getInstance().CALLBACK_SUCCESS_URL;
            if (BasicUtil.isEmpty(callback)) {
                callback = url;
            }
            int port = request.getServerPort();
            if (url.contains(":443")) {
                port = 443;
            }
            if (port == 443) {//如果是https的请求 把成功回调改成https的请求
                callback = callback.replace(":443", "");
                callback = callback.replace("http://", "https://");
            }
            callback = BasicUtil.escape(callback);
            String scope = this.scope;
            if (BasicUtil.isEmpty(scope)) {
                scope = config.USER_INFO_SCOPE;
            }
            String configCode = null;
            if(BasicUtil.isNotEmpty(config.EXT_CONFIG_CODE_SESSION_KEY)) {
                configCode = (String) session.getAttribute(config.EXT_CONFIG_CODE_SESSION_KEY);
            }

            // The client type is consulted only when the session holds no config code: Alipay and
            // QQ clients get their own codes, and every other client gets the WeChat code.
            if (BasicUtil.isEmpty(configCode)) {
                String client = WebUtil.clientType(request);

                if ("alipay".equalsIgnoreCase(client)) {
                    configCode = config.ALIPAY_CONFIG_CODE;
                } else if ("qq".equalsIgnoreCase(client)) {
                    configCode = config.QQ_CONFIG_CODE;
                } else {
                    configCode = config.WX_CONFIG_CODE;
                }
                log.warn("[client check][type:{}][config:{}]", client, configCode);
            }else{
                log.warn("[config check][config:{}]",configCode);
            }
            // The intent is BIND only when config.AUTH_INTENT is "bind", ignoring case; any other
            // value means LOGIN.
            SSOConfig.INTENT intent = SSOConfig.INTENT.LOGIN;
            if ("bind".equalsIgnoreCase(config.AUTH_INTENT)) {
                intent = SSOConfig.INTENT.BIND;
            }
            String openid = WebUtil.getCookie(request, "DP_OPENID");
            // The invite code is looked up in order: parameter iv, then cookie iv, then session
            // attribute iv; a missing session attribute becomes the string "null".
            String invite = request.getParameter("iv");
            if (BasicUtil.isEmpty(invite)) {
                invite = WebUtil.getCookie(request, "iv");
            }
            if (BasicUtil.isEmpty(invite)) {
                invite = request.getSession().getAttribute("iv") + "";
            }
            String loginUrl = SSOUtil.getInstance().createRedirectLogin(request, intent, configCode, openid, config.AUTO_LOGIN, invite);
            if (null != listener) {
                loginUrl = listener.beforeRedirect(request, response, config, loginUrl);
            }
            log.warn("[创建登录连接][url:{}]", loginUrl);
            // Ajax callers get the URL in the body instead of a redirect. With a js_caller
            // parameter the body is JSON with code "302". Otherwise it is the configured
            // AJAX_OPTION with ${url} replaced, or a default script that also navigates the top
            // window when inside a frame.
            if (WebUtil.isAjaxRequest(request)) {
                String script = "";
                if (BasicUtil.isNotEmpty(request.getParameter("js_caller"))) {
                    script = "{\"result\":false,\"code\":\"302\",\"redirect\":\"" + loginUrl + "\",\"success\":false,\"message\":\"请登录\"}";
                } else {
                    script = SSOConfig.getInstance().AJAX_OPTION;
                    if (BasicUtil.isEmpty(script)) {
                        script = "<script> var redirect='" + loginUrl + "';if(window != top){top.location.href = redirect;}else{location.href = redirect;}</script>";
                    } else {
                        script = script.replace("${url}", loginUrl);
                    }
                }
                response.getWriter().print(script);
            } else {
                response.sendRedirect(loginUrl);
            }
            // False stops the handler from running once the redirect or body has been sent.
            return false;
        } else {
            log.warn("[已登录][user:{}-{}][url:{}]", user.getId(), user.getNm(), request.getRequestURL());
        }
        return true;
    }

    public String getAuto() {
        return auto;
    }

    public void setAuto(String auto) {
        this.auto = auto;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getIntent() {
        return intent;
    }

    public void setIntent(String intent) {
        this.intent = intent;
    }
}
