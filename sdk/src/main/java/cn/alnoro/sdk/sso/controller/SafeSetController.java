/*
 * Sends a logged-in user to the SSO server's safety settings page, for binding a phone or email or
 * changing the password, and handles the return. set gets a temporary token from the server API
 * for the user's openid, together with the wanted redirect and a local callback. It then redirects
 * to the client host's safety page with that token. cbk, which the server calls back afterwards,
 * checks the redirect with isLocalRedirect, falls back to the configured default, and removes the
 * session user attributes to force a new login.
 */
package cn.alnoro.sdk.sso.controller;

import cn.alnoro.sdk.sso.util.SSOConfig;
import cn.alnoro.sdk.util.SDKConfig;

import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServletRequest;

import org.anyline.controller.impl.AnylineController;
import org.anyline.entity.DataRow;
import org.anyline.net.HttpUtil;
import org.anyline.util.BasicUtil;
import org.anyline.web.util.WebUtil;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.ModelAndView;

/**
 * 安全设置，绑定手机/邮箱，修改密码等
 *
 */
@Controller("cn.alnoro.sso.sdk.SafeSetController")
@RequestMapping("/web/sso/usr/sf")
public class SafeSetController extends AnylineController{
	/**
	 * 跳转到sso服务器端安全设置页面
	 * @param request request
	 * @return	ModelAndView
	 */
	@RequestMapping("set")
	public ModelAndView set(HttpServletRequest request){
		SSOConfig config = SSOConfig.getInstance();
		DataRow user = (DataRow)getSession().getAttribute(config.USER_SESSION_KEY_DATA_ROW);
		String openid = null;
		String token = null;
		if(null != user){
			openid = user.getString(config.LOCAL_USER_SSO_OPENID_KEY);
		}
		// Falls back to the OPENID column when the configured openid key gives nothing. With no
		// session user, the null openid is concatenated into the query.
		if(BasicUtil.isEmpty(openid) && null != user){
			openid = user.getString("OPENID");
		}
		//跳转到哪里
		String redirect = BasicUtil.evl(getParam("redirect"), config.CHANGE_PASSWORD_REDIRECT, request.getHeader("Referer"), "").toString();
		
		//从服务器端获取临时登录token
		String url = config.SERVER_API_HOST + SSOConfig.URL.SERVER_URL_SERVER_PERPOSE_TOKEN.getCode() 
						+ "?app=" + SDKConfig.getInstance().APP_KEY 
						+ "&secret=" + SDKConfig.getInstance().APP_SECRET
						+ "&openid=" + openid
						+ "&redirect=" + BasicUtil.escape(redirect)
						+ "&callback=" + BasicUtil.escape(HttpUtil.mergePath(HttpUtil.host(request.getRequestURL().toString()), SSOConfig.URL.LOCAL_URL_SAFE_SET_CALLACK.getCode().replace("${client_type}", WebUtil.isWap(request)?"wap":"web")));
					
		// The token is the data field of the JSON reply from the token endpoint.
		String txt = HttpUtil.get(url).getText();
		DataRow row = DataRow.parseJson(txt);
		token = row.getString("data");
		
		// client_type is filled with wap or web, so the safety page fits the requesting browser.
		url = config.CLIENT_API_HOST + SSOConfig.URL.SERVER_URL_CLIENT_SAFE_SET.getCode().replace("${client_type}", WebUtil.isWap(request)?"wap":"web") + "?tk=" + token;
		ModelAndView mv = new ModelAndView("redirect:" + url); 
		return mv;
	}
	
	/**
	 * 安全设置完成后跳转
	 * @return	ModelAndView
	 */
	@RequestMapping("cbk")
	public ModelAndView callback(){
		ModelAndView mv = new ModelAndView();
		String redirect = getParam("redirect"); 
		SSOConfig config = SSOConfig.getInstance();
		if(BasicUtil.isNotEmpty(redirect)){
			redirect = BasicUtil.unescape(redirect); //跳转到
		}
		// Only a non-empty redirect that passes isLocalRedirect is followed. Anything else goes to
		// CHANGE_PASSWORD_REDIRECT.
		if(BasicUtil.isNotEmpty(redirect) && isLocalRedirect(redirect, config)){
			mv = new ModelAndView("redirect:" + redirect); 
		}else{
			mv = new ModelAndView("redirect:" + config.CHANGE_PASSWORD_REDIRECT); 
		}
		//强制重新登录
		getSession().removeAttribute(config.USER_SESSION_KEY);
		getSession().removeAttribute(config.USER_SESSION_KEY_DATA_ROW);
		return mv;
	}

	/**
	 * The exact configured default is accepted. Relative references with neither scheme nor
	 * authority are accepted, for example /usr/sf. Only http or https URLs whose host equals the
	 * current server name, ignoring case and port, are accepted among absolute ones. Parse errors
	 * give false.
	 */
	private static boolean isLocalRedirect(String url, SSOConfig config){
		if(url.equals(config.CHANGE_PASSWORD_REDIRECT)){
			return true;
		}
		try{
			URI uri = new URI(url);
			String scheme = uri.getScheme();
			if(null == scheme && null == uri.getRawAuthority()){
				return true;
			}
			if(!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)){
				return false;
			}
			// The request comes from Spring's RequestContextHolder, because this static helper has
			// no request parameter.
			HttpServletRequest request = ((ServletRequestAttributes)RequestContextHolder.currentRequestAttributes()).getRequest();
			return null != uri.getHost() && uri.getHost().equalsIgnoreCase(request.getServerName());
		}catch(URISyntaxException e){
			return false;
		}
	}
}
