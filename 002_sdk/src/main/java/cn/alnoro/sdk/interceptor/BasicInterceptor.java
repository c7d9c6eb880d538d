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

//主要用来了解调用路径 
public class BasicInterceptor extends HandlerInterceptorAdapter {
	private static Logger log = LoggerFactory.getLogger(BasicInterceptor.class);
	
	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler)
			throws Exception {
		if(ConfigTable.isDebug() && log.isWarnEnabled()){
			String flag = System.currentTimeMillis()+"-"+BasicUtil.getRandomNumberString(8);
			String url = request.getRequestURL().toString();
			if(null != request.getQueryString()){
				url += "?"+request.getQueryString();
			}
			log.warn("[BasicInterceptor:{}][request ip:{}]",flag, WebUtil.getRemoteIp(request));
			log.warn("[BasicInterceptor:{}][request url:{}]",flag, url);
			log.warn("[BasicInterceptor:{}][referer:{}]",flag, request.getHeader("Referer"));
			String kv = "";
			Enumeration<String> keys = request.getParameterNames();
			while(keys.hasMoreElements()){
				String key = keys.nextElement()+"";
				String[] values = request.getParameterValues(key);
				if(null != values){
					for(String value:values){
						kv += "|"+key+"="+value;
					}
				}
				request.setAttribute(key, values);
			}
			log.warn("[BasicInterceptor:{}][kv:{}]",flag, kv);
		}
		return true;
	}
}
