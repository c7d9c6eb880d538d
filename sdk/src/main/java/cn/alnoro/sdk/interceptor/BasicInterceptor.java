/*
 * Logs every incoming request when debug mode is on and warn logging is enabled, and never blocks
 * a request. The first line records a tag, client IP, referer, user agent and the full URL with
 * its query string. The second line records all parameters.
 */
package cn.alnoro.sdk.interceptor;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.anyline.util.BasicUtil;
import org.anyline.util.ConfigTable;
import org.anyline.web.util.WebUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class BasicInterceptor extends HandlerInterceptorAdapter {
    private static Logger log = LoggerFactory.getLogger(BasicInterceptor.class);

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        if(ConfigTable.isDebug() && log.isWarnEnabled()) {
            // The tag is milliseconds plus eight random digits; it ties the two log lines of one
            // request together.
            String flag = System.currentTimeMillis() + "-" + BasicUtil.getRandomNumberString(8);
            String url = request.getRequestURL().toString();
            if (null != request.getQueryString()) {
                url += "?" + request.getQueryString();
            }
            String ref = request.getHeader("Referer");
            String userAgent = request.getHeader("user-agent");
            log.warn("[BasicInterceptor:{}][request ip:{}][referer:{}][user agent:{}][request url:{}]", flag, WebUtil.getRemoteIp(request), ref, userAgent, url);
            Enumeration<String> keys = request.getParameterNames();
            String kv = "";
            while (keys.hasMoreElements()) {
                String key = keys.nextElement();
                String[] values = request.getParameterValues(key);
                if (null != values) {
                    for (String value : values) {
                        // For a=1, a=2 and b=3 this builds "|a=1|a=2|b=3".
                        kv += "|" + key + "=" + value;
                    }
                }
                // Copies each parameter's value array into a request attribute of the same name,
                // overwriting any existing one; this happens only when the debug logging above
                // runs.
                request.setAttribute(key, values);
            }
            log.warn("[BasicInterceptor:{}][kv:{}]", flag, kv);
        }
        return true;
    }
}
