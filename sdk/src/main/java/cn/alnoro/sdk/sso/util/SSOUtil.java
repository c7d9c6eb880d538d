/*
 * Client for the SSO server's user API, with a process-wide table of login sessions. Instances are
 * cached per key: getInstance pairs the SSOConfig for that key with the SDKUtil named by its
 * SDK_CONFIG_KEY. Each user operation packs its arguments into a map under short names such as
 * act, pwd and openid, then hands it to the private api method. api adds the version and sends the
 * map through SDKUtil to SERVER_API_HOST joined with the URL's code. regLoginSession and logout
 * share the static session map, so a user's session can be cleared from outside that session's own
 * requests.
 */
package cn.alnoro.sdk.sso.util;

import cn.alnoro.sdk.util.SDKUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.anyline.entity.DataRow;
import org.anyline.net.HttpUtil;
import org.anyline.util.BasicUtil;
import org.anyline.web.util.WebUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSOUtil{
	private static Logger log = LoggerFactory.getLogger(SSOUtil.class); 
	private SSOConfig config  = null;
	private SDKUtil sdk = null;
	
	/**
	 * 保存登录用户对应登录session
	 * 要在session刷新时注册，
	 * 非常规途径退出时需要根据这个session修改登录状态
	 */ 
	private static Map<String,HttpSession> loginSessions = Collections.synchronizedMap(new HashMap<String,HttpSession>());
	/**
	 * A second registration for the same openid replaces the first, so only the most recent
	 * session per openid can be logged out.
	 */
	public static void regLoginSession(String openid, HttpSession session){
		loginSessions.put(openid, session);
	}
	/**
	 * An unknown openid does nothing. This uses the default SSOConfig keys, whichever SSOUtil
	 * instance the user logged in through.
	 */
	public static void logout(String openid){
		HttpSession session = loginSessions.get(openid);
		if(null != session){
			session.removeAttribute(SSOConfig.getInstance().USER_SESSION_KEY);
			session.removeAttribute(SSOConfig.getInstance().USER_SESSION_KEY_DATA_ROW);
			loginSessions.remove(openid);
		}
	}
	/**
	 * 组件配置文件
	 * @return SSOConfig
	 */
	public SSOConfig getConfig(){
		// Set once in getInstance and never changed afterwards.
		return this.config;
	}
	
	/**
	 * 每个client对应一个实例
	 */
	private static Hashtable<String,SSOUtil> instances = new Hashtable<String,SSOUtil>();
	
	/**
	 * Same as getInstance("default").
	 */
	public static SSOUtil getInstance(){
		return getInstance("default");
	}
	/**
	 * A null or empty key means default. The first call for a key builds and caches the instance,
	 * and later calls with that key return the same object.
	 */
	public static SSOUtil getInstance(String key){
		if(BasicUtil.isEmpty(key)) {
			key = "default";
		}
		SSOUtil util = instances.get(key);
		if(null == util) {
			util = new SSOUtil();
			SSOConfig config = SSOConfig.getInstance(key);
			util.config = config;
			// The SDKUtil is chosen by the SSO config's SDK_CONFIG_KEY, not by this key, so
			// several SSO keys can share one SDK setup.
			util.sdk = SDKUtil.getInstance(config.SDK_CONFIG_KEY);
			instances.put(key, util);
		}
		return util;
	}
	/**
	 * 注册
	 * @param account	登录用户名(根据实际情况)
	 * @param password	登录密码
	 * @param nm		uf=1时，手机号
	 * @param flag		{@link cn.alnoro.sdk.sso.util.SSOConfig.USER_FLAG}
	 * @return DataRow user 新用户信息
	 */
	public DataRow reg(String account, String password, String nm, SSOConfig.USER_FLAG flag){
		// Only the account is logged; the password goes to the server but not to the log.
		log.warn("[注册新用户][account:{}]", account);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("act", account);
		params.put("pwd", password);
		params.put("nm", nm);
		params.put("uf", flag.getCode());
		return api(SSOConfig.URL.SERVER_URL_SERVER_USER_REG, params);
	}
	/**
	 * 注册
	 * @param account	登录用户名(根据实际情况)
	 * @param password	登录密码
	 * @param flag		{@link cn.alnoro.sdk.sso.util.SSOConfig.USER_FLAG}
	 * @return DataRow user 新用户信息
	 */
	public DataRow reg(String account, String password, SSOConfig.USER_FLAG flag){
		// nm is sent as an empty string.
		return reg(account, password, "", flag);
	}
	
	/**
	 * 微信小程序登录
	 * @param code		微信授权码
	 * @param config	微信小程序配置
	 * @param openid	微信openid
	 * @return DataRow	user
	 */
	public DataRow wechatAppLogin(String code, String config, String openid){ 
		// The code, config and openid are all written to the log at warn level.
		log.warn("[微信小程序登录][code:{}][config:{}][openid:{}]", code, config, openid);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("code", code);
		params.put("cfg", config);
		params.put("openid", openid);
		return api(SSOConfig.URL.SERVER_URL_SERVER_USER_WECHAT_APP_LOGIN, params);
	}
	
	/**
	 * 锁定用户
	 * @param openid openid
	 * @return DataRow
	 */
	public DataRow lock(String openid){
		log.warn("[锁定用户][openid:{}]", openid);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("openid", openid);
		return api(SSOConfig.URL.SERVER_URL_SERVER_USER_LOCK, params);
	}
	/**
	 * 解锁用户
	 * @param openid openid
	 * @return DataRow
	 */
	public DataRow unlock(String openid){
		log.warn("[解锁用户][openid:{}]", openid);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("openid", openid);
		return api(SSOConfig.URL.SERVER_URL_SERVER_USER_UNLOCK, params);
	}
	/**
	 * 删除用户
	 * @param openid openid
	 * @return DataRow
	 */
	public DataRow del(String openid){
		log.warn("[删除用户][openid:{}]", openid);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("openid", openid);
		return api(SSOConfig.URL.SERVER_URL_SERVER_USER_DEL, params);
	}
	/**
	 * 检测是否已存在
	 * @param account	登录账号
	 * @return DataRow
	 */
	public DataRow exists(String account){
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("act", account);
		return api(SSOConfig.URL.SERVER_URL_SERVER_USER_EXISTS, params);
	}
	/**
	 * 重置密码
	 * @param openid 用户openid
	 * @param password 新密码
	 * @return DataRow
	 */
	public DataRow resetPassword(String openid, String password){ 
		log.warn("[重置密码][openid:{}]", openid);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("openid", openid);
		params.put("pwd", password);
		return api(SSOConfig.URL.SERVER_URL_SERVER_RESET_PASSWORD, params);
	}
	/**
	 * 修改密码
	 * @param openid openid
	 * @param oldPwd 旧密码
	 * @param newPwd 新密码
	 * @return	DataRow
	 */
	public DataRow changePassword(String openid, String oldPwd, String newPwd){
		log.warn("[修改密码][openid:{}]", openid);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("openid", openid);
		params.put("pwd0", oldPwd);
		params.put("pwd1", newPwd);
		return api(SSOConfig.URL.SERVER_URL_SERVER_CHANGE_PASSWORD, params);
	}
	/**
	 * 删除openid对应用户
	 * @param openid	openid
	 * @return DataRow
	 */
	public DataRow removeOpenid(String openid){
		log.warn("[删除openid][openid:{}]", openid);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("openid", openid);
		return api(SSOConfig.URL.SERVER_URL_SERVER_REMOVE_OPENID, params);
	}
	
	/**
	 * 根据登录账号获取openid
	 * @param account	account
	 * @return String	openid
	 */
	public String getOpenidByAccount(String account){ 
		String openid = null;
		log.warn("[get openid by account][account:{}]", account);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("act", account);
		DataRow row = api(SSOConfig.URL.SERVER_URL_SERVER_GET_OPENID_BY_ACCOUNT, params);
		// The openid is the data field of the server reply.
		openid = row.getString("data");
		return openid;
	}
	/**
	 * 根据authCode获取openid
	 * @param code authCode
	 * @return String 用户openid
	 */
	public String getOpenidByCode(String code){ 
		String openid = null;
		log.warn("[get openid by code][code:{}]", code);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("code", code);
		DataRow row = api(SSOConfig.URL.SERVER_URL_SERVER_GET_OPENID_BY_CODE, params);
		// As with the account lookup, the openid is read from the reply's data field.
		openid = row.getString("data");
		return openid;
	}
	/**
	 * 设置登录账号
	 * @param openid	openid
	 * @param account	account
	 * @return DataRow
	 */
	public DataRow setLoginAccount(String openid, String account){ 
		log.warn("[set login account][openid:{}][account:{}]", openid, account);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("openid", openid);
		params.put("act", account);
		return api(SSOConfig.URL.SERVER_URL_SERVER_USER_SET_ACCOUNT, params);
	}
	
	/**
	 * 获取扩展openid
	 * @param openid openid
	 * @param ext 扩展openid配置项
	 * @return DataRow
	 */
	public DataRow getExtOpenid(String openid, String ext){
		log.warn("[get ext openid][dpopenid:{}][ext:{}]", openid, ext);
		// Returns null without calling the server when either argument is empty, and also when the
		// reply's result is not true.
		if(BasicUtil.isEmpty(openid) || BasicUtil.isEmpty(ext)){
			return null;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("openid", openid);
		params.put("ext", ext);
		DataRow row = api(SSOConfig.URL.SERVER_URL_SERVER_USER_EXT_OPENID, params);
		if(null != row && row.getBoolean("result", false)){
			// The extended openid record comes back as a nested row under data.
			return row.getRow("data");
		}
		return null;
	}
	
	/**
	 * 根据rdm获取用户登录信息
	 * @param rdm rdm
	 * @return DataRow
	 */
	public DataRow authUser(String rdm){ 
		log.warn("[auth user][rdm:{}]", rdm);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("rdm", rdm);
		DataRow row = api(SSOConfig.URL.SERVER_URL_SERVER_AUTH_USER, params);
		return	row;	
	}
	/**
	 * 解除用户认证
	 * @param openid 用户openid
	 * @return DataRow
	 */
	public DataRow unAuthUser(String openid){ 
		log.warn("[auth user][openid:{}]", openid);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("openid", openid);
		DataRow row = api(SSOConfig.URL.SERVER_URL_SERVER_UNAUTH_USER, params);
		return	row;	
	}
	/**
	 * 跳转到sso服务器登录页面
	 * @param request	request
	 * @param intent	intent
	 * @param dpopenid	alnoro openid
	 * @param configCode	微信认证配置
	 * @param auto		auto
	 * @param invite 	邀请码
	 * @return String 跳转url
	 */
	public String createRedirectLogin(HttpServletRequest request, SSOConfig.INTENT intent, String configCode, String dpopenid, String auto, String invite){
		// This is the full URL of the current request, with its query string merged back in.
		String url = HttpUtil.mergeParam(request.getRequestURL().toString(), request.getQueryString());
		String callback = "";
		if(BasicUtil.isEmpty(callback)){
			// For ajax calls, the page to return to is the one that sent the call, taken from the
			// Referer header, not the ajax URL itself.
			if(WebUtil.isAjaxRequest(request)){  
				//ajax请求时需要跳转到referer
				callback = request.getHeader("Referer");
			}else{					
				callback = url;//直接请求的地址
			}
		}
		
		//callback要使用线上域名
		int port = request.getServerPort();
		// A request URL with an explicit :443 is treated as HTTPS even if getServerPort reports
		// another port, for example behind a proxy.
		if(url.contains(":443")){ 
			port = 443;
		}
		if(port == 443 && null != callback){
			callback = callback.replace(":443", "");
			callback = callback.replace("http://", "https://");
		}
		callback = BasicUtil.escape(callback);
		String loginUrl = config.CLIENT_API_HOST + SSOConfig.URL.SERVER_URL_CLIENT_USER_LOGIN.getCode().replace("${client_type}", WebUtil.isWap(request)?"wap":"web");
		// intent, cfg, auto, iv and openid are appended as given, without escaping. Only
		// sso_callback and callback are escaped.
		loginUrl += "?app=" + sdk.getConfig().APP_KEY + "&intent=" + intent.getCode() + "&cfg=" + configCode + "&auto=" + auto + "&iv=" + invite + "&openid=" + dpopenid + "&sso_callback=" + BasicUtil.escape(SSOConfig.URL.CLIENT_URL_CALLBACK.getCode());
		loginUrl += "&callback=" + callback;
		String host = HttpUtil.host(url);
		// The scheme and a :443 suffix are stripped from the host. Other ports stay, so a.com:8080
		// is sent as it is.
		host = host.replace("http://","").replace("https://","").replace(":443", "");
		loginUrl += "&host=" + host;
		// point is always the raw server port, not the 443 worked out above.
		loginUrl += "&point=" + request.getServerPort();
		return loginUrl;
	}
	/**
	 * 通过tk获取用户登录信息
	 * @param token token 
	 * @return DataRow
	 */
	public DataRow cehckLoginToken(String token){
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", token);
		return api(SSOConfig.URL.SERVER_URL_SERVER_CHECK_LOGIN_TOKEN, params);
	}
	/**
	 * 查询用户详细信息
	 * @param openid openid
	 * @param extConfig 扩展openid配置项
	 * @return DataRow
	 */
	public DataRow getUserInfo(String openid, String extConfig){
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("openid", openid);
		params.put("ext", extConfig);
		return api(SSOConfig.URL.SERVER_URL_SERVER_USER_INFO, params);
	}
	/**
	 * Calls the two-argument form with null, which then creates an empty map.
	 */
	private DataRow api(SSOConfig.URL url){
		return api(url, null);
	}
	/**
	 * A caller's map is modified in place, because version is added to it before sending.
	 */
	private DataRow api(SSOConfig.URL url, Map<String, Object> params){
		if(null == params){
			params = new HashMap<String,Object>();
		}
		params.put("version", SSOConfig.VERSION);
		return sdk.api(HttpUtil.mergePath(config.SERVER_API_HOST, url.getCode()), params);
	}
	/**
	 * 根据openid检测用户是否存在
	 * @param openid openid
	 * @return boolean 是否存在 
	 */
	public boolean userExit(String openid){
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("openid", openid);
		DataRow row = api(SSOConfig.URL.SERVER_URL_SERVER_USER_EXIT, params);
		// A reply without a result field counts as false.
		return row.getBoolean("result", false);
		
	}

}
