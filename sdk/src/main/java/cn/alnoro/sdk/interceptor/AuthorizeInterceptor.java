/*
 * Runs before each controller method and enforces the Authorize annotation found on the method, or
 * failing that on its class. The annotation's role, permission, data and expire values go with the
 * session to AuthorizeUtil.check. Handlers that are not controller methods, and methods without
 * the annotation, pass through. A failed check writes a JSON body and stops the request.
 */
package cn.alnoro.sdk.interceptor;

import cn.alnoro.sdk.annotation.Authorize;
import cn.alnoro.sdk.authorize.util.AuthorizeUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.anyline.service.AnylineService;
import org.anyline.util.SpringContextUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class AuthorizeInterceptor extends HandlerInterceptorAdapter {
    private static Logger log = LoggerFactory.getLogger(AuthorizeInterceptor.class);
    /**
     * Optional so the interceptor still works when not built by Spring; if it is null, the bean
     * named "anyline.service" is fetched on first use.
     */
    @Autowired(required = false)
    private AnylineService service = null;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        boolean result = true;
        if (handler instanceof HandlerMethod) {
            HandlerMethod hm = (HandlerMethod) handler;
            Authorize auth = hm.getMethod().getAnnotation(Authorize.class);
            if (auth == null) {
                // A method-level annotation takes precedence over the class-level one.
                auth = hm.getMethod().getDeclaringClass().getAnnotation(Authorize.class);
            }
            if (auth == null) {
                return true;
            }
            String role = auth.role();
            String permission = auth.permission();
            String data = auth.data();
            long expire = auth.expire();
            HttpSession session = request.getSession();
            if(null == service) {
                service = (AnylineService) SpringContextUtil.getBean("anyline.service");
            }
            result = AuthorizeUtil.check(service, session, role, permission, data, expire);
        }
        // Returning false ends processing, and the JSON body with code "302" is what the caller
        // receives.
        if(!result) {
            String script = "{\"result\":false,\"code\":\"302\",\"success\":false,\"message\":\"权限不足\"}";
            response.getWriter().print(script);
        }
        return result;
    }
}
