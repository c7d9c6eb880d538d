/*
 * Spring AOP advice that guards methods marked with Authorize. Before the call, it reads the
 * annotation's values and takes the HTTP session from the request bound to the current thread. It
 * then passes them to AuthorizeUtil.check. A false result throws AuthorizeExceptoin, so the body
 * of the annotated method does not run.
 */
package cn.alnoro.sdk.aop;

import cn.alnoro.sdk.annotation.Authorize;
import cn.alnoro.sdk.authorize.util.AuthorizeUtil;
import cn.alnoro.sdk.exception.AuthorizeExceptoin;

import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.anyline.service.AnylineService;
import org.anyline.util.SpringContextUtil;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Aspect
@Component
public class AuthorizeAspect {
	/**
	 * Injection is optional: if no AnylineService bean is autowired, doBefore looks one up by name
	 * on first use and keeps it here for later calls.
	 */
	@Autowired(required=false)
	private AnylineService service = null;
	
	/** 
	 * @Pointcut:作用Aop拦截标志
     * 定义拦截规则：拦截cn.alnoro.sdk.annotation.Authorize注解的方法。 
     */  
    @Pointcut("@annotation(cn.alnoro.sdk.annotation.Authorize)")  
    public void authorizePointCut() {  
    }  
   
    /** 
     * 拦截器具体实现 
     */  
    @Before("authorizePointCut()")  
    public void doBefore(JoinPoint point) throws Throwable {
        Signature signature = point.getSignature();  
        MethodSignature methodSignature = (MethodSignature) signature;  
        Method method = methodSignature.getMethod();  
        Authorize authorize = method.getAnnotation(Authorize.class);
        // When the resolved method carries no Authorize annotation, nothing is checked and the
        // call proceeds.
        if (authorize == null) {  
            return;  
        }
        String role = authorize.role();
        String permission = authorize.permission();
        String data = authorize.data();
        long expire = authorize.expire();
        // A request must be bound to the current thread; outside a web request
        // getRequestAttributes returns null and getRequest cannot be reached.
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        HttpServletRequest request = attributes.getRequest();
        // getSession() creates a session when none exists, so check always has a session to read
        // the user and the cached sets from.
        HttpSession session = request.getSession();
        
        if (null == service) {
			service = (AnylineService)SpringContextUtil.getBean("anyline.service");
		}
        // An expire of -1 (the annotation default) is passed as is; check replaces any value of
        // zero or less with the configured cache time.
        boolean result = AuthorizeUtil.check(service, session, role, permission, data, expire);
        if (!result) {
        	throw new AuthorizeExceptoin("权限不足");
		}
    }  
}
