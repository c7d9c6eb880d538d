package cn.alnoro.sdk.sso.util;

import cn.alnoro.sdk.sso.util.SSOConfig.INTENT;
import cn.alnoro.sdk.sso.util.SSOConfig.URL;
import cn.alnoro.sdk.sso.util.SSOConfig.USER_FLAG;
import cn.alnoro.sdk.util.SDKUtil;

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

public class SSOUtil {
	private static Logger log = LoggerFactory.getLogger(SSOUtil.class);
	private SSOConfig config = null;
	private SDKUtil sdk = null;
	//用户登录的session
	private static Map<String, HttpSession> loginSessions = new HashMap<String, HttpSession>();

	public static void regLoginSession(String openid, HttpSession session){
		loginSessions.put(openid, session);
	}
	public static void logout(String openid){
		HttpSession session = loginSessions.get(openid);
		if(null != session){
			session.removeAttribute(SSOConfig.getInstance().USER_SESSION_KEY);
			session.removeAttribute(SSOConfig.getInstance().USER_SESSION_KEY_DATA_ROW);
			loginSessions.remove(openid);
		}
	}

	public SSOConfig getConfig() {
		return config;
	}

	private static Hashtable<String, SSOUtil> instances = new Hashtable<String,SSOUtil>();
	public static SSOUtil getInstance(){
		return getInstance("default");
	}
	public static SSOUtil getInstance(String key){
		if(BasicUtil.isEmpty(key)){
			key = "default";
		}
		SSOUtil util = instances.get(key);
		if(null == util){
			util = new SSOUtil();
			SSOConfig config = SSOConfig.getInstance(key);
			util.config = config;
			instances.put(key, util);
			util.sdk = SDKUtil.getInstance(config.SDK_CONFIG_KEY);
		}
		return util;
	}
	/**注册账号
	 * @param account 帐号
	 * @param password 密码
	 * @param nm 未使用
	 * @param flag 用户标识
	 * @return
	 */
	public DataRow reg(String account, String password, String nm, USER_FLAG flag){
		log.warn("[注册新用户][account:{}]",account);
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("act", account);
		params.put("pwd", password);
		params.put("uf", flag.getCode());
		return this.api(URL.SERVER_URL_SERVER_USER_REG, params);
	}
	public DataRow reg(String account, String password, USER_FLAG flag){
		return reg(account,password,"",flag);
	}

	/**微信小程序登录
	 * @param code
	 * @param config
	 * @param openid 要绑定的openid
	 * @return 
	 */
	public DataRow wechatAppLogin(String code, String config, String openid){
		log.warn("[微信小程序登录][code:{}][config:{}][openid:{}]",code, config, openid);
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("code", code);
		params.put("cfg", config);
		params.put("openid", openid);
		return this.api(URL.SERVER_URL_SERVER_USER_WECHAT_APP_LOGIN, params);
	}
 
	//锁定
	public DataRow lock(String openid){
		log.warn("[锁定用户][openid:{}]",openid);
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("openid", openid);
		return this.api(URL.SERVER_URL_SERVER_USER_LOCK, params);		
	}
	//解锁
	public DataRow unlock(String openid){
		log.warn("[解锁用户][openid:{}]",openid);
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("openid", openid);
		return this.api(URL.SERVER_URL_SERVER_USER_UNLOCK, params);		
	}
	//删除
	public DataRow del(String openid){
		log.warn("[删除用户][openid:{}]",openid);
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("openid", openid);
		return this.api(URL.SERVER_URL_SERVER_USER_DEL, params);		
	}
	//是否已存在
	public DataRow exists(String account){
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("act", account);
		return this.api(URL.SERVER_URL_SERVER_USER_EXISTS, params);		
	}

	/**重置密码
	 * @param openid
	 * @param password
	 * @return
	 */
	public DataRow resetPassword(String openid, String password){
		log.warn("[重置密码][openid:{}]",openid);
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("openid", openid);
		params.put("pwd", password);
		return this.api(URL.SERVER_URL_SERVER_RESET_PASSWORD, params);		
	}

	//修改密码
	public DataRow changePassword(String openid, String oldPwd, String newPwd){
		log.warn("[修改密码][openid:{}]",openid);
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("openid", openid);
		params.put("pwd0", oldPwd);
		params.put("pwd1", newPwd);
		return this.api(URL.SERVER_URL_SERVER_CHANGE_PASSWORD, params);		
	}	
	//删除openid
	public DataRow removeOpenid(String openid){
		log.warn("[删除openid][openid:{}]",openid);
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("openid", openid);
		return this.api(URL.SERVER_URL_SERVER_REMOVE_OPENID, params);		
	}
 
	/**根据帐号获取openid
	 * @param account 帐号
	 * @return
	 */
	public String getOpenidByAccount(String account){
		String openid = null;
		log.warn("[get openid by account][account:{}]", account);
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("act", account);
		DataRow row = this.api(URL.SERVER_URL_SERVER_GET_OPENID_BY_ACCOUNT, params);
		openid = row.getString("data");
		return openid;		
	}
	/**根据code获取openid
	 * @param code
	 * @return
	 */
	public String getOpenidByCode(String code){
		String openid = null;
		log.warn("[get openid by code][code:{}]", code);
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("code", code);
		DataRow row = this.api(URL.SERVER_URL_SERVER_GET_OPENID_BY_CODE, params);
		openid = row.getString("data");
		return openid;		
	}

	/**设置登录帐号
	 * @param openid
	 * @param account
	 * @return
	 */
	public DataRow setLoginAccount(String openid, String account){
		log.warn("[set login account][openid:{}][account:{}]", openid, account);
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("openid", openid);
		params.put("act", account);

		return this.api(URL.SERVER_URL_SERVER_USER_SET_ACCOUNT, params);
	}
	/**获取业务openid
	 * @param openid 登录openid
	 * @param ext 业务分类代号
	 * @return
	 */
	public DataRow getExtOpenid(String openid, String ext){
		log.warn("[get ext openid][dpopenid:{}][ext:{}]", openid, ext);
		if(BasicUtil.isEmpty(openid) || BasicUtil.isEmpty(ext)){
			return null;
		}
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("openid", openid);
		params.put("ext", ext);

		DataRow row = this.api(URL.SERVER_URL_SERVER_USER_EXT_OPENID, params);
		if(null != row && row.getBoolean("result", false)){
			return row.getRow("data");
		}
		return null;
	}

	//认证当前用户
	public DataRow authUser(String rdm){
		log.warn("[auth user][rdm:{}]", rdm);
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("rdm", rdm);

		DataRow row = this.api(URL.SERVER_URL_SERVER_AUTH_USER, params);
		return row;		

	}
	//撤销认证当前用户
	public DataRow unAuthUser(String openid){
		log.warn("[auth user][openid:{}]", openid);
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("openid", openid);

		DataRow row = this.api(URL.SERVER_URL_SERVER_UNAUTH_USER, params);
		return row;		

	}

	public String createRedirectLogin(HttpServletRequest request, INTENT intent, String configCode, String dpopenid, String auto, String invite){
		String url = HttpUtil.mergeParam(request.getRequestURL().toString(), request.getQueryString()); 
		String callback = "";
		if(BasicUtil.isEmpty(callback)){
			if(WebUtil.isAjaxRequest(request)){
				callback = request.getHeader("Referer");
			}else{
				callback = url;
			}
		}
		int point = request.getServerPort();
		if(url.contains(":443")){
			point = 443;
		}
		if(point == 443){
			callback = callback.replace(":443","");
			callback = callback.replace("http://", "https://");
		}
		callback = BasicUtil.escape(callback);
 
		String loginUrl = config.CLIENT_API_HOST + URL.SERVER_URL_CLIENT_USER_LOGIN.getCode().replace("${client_type}", WebUtil.isWap(request)?"wap":"web")
							+"?app="+sdk.getConfig().APP_KEY+"&intent="+intent.getCode() + "&cfg="+configCode+ "&auto="+auto+ "&iv="+invite + "&openid="+dpopenid + "&sso_callback=" + BasicUtil.escape(URL.CLIENT_URL_CALLBACK.getCode());
		loginUrl += "&callback=" + callback;
		String host = HttpUtil.parseHost(url).replace("http://", "").replace("https://","").replace(":443", "");
		loginUrl += "&host=" + host;
		loginUrl += "&point="+request.getServerPort();
		return loginUrl;
	}

 
	//检测登录TOKEN
	public DataRow cehckLoginToken(String token){
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("token", token);
		return this.api(URL.SERVER_URL_SERVER_CHECK_LOGIN_TOKEN, params);		
	}
 

	//用户信息
	/**
	 * @param openid 
	 * @param extConfig 分类名
	 * @return
	 */
	public DataRow getUserInfo(String openid, String extConfig){
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("openid", openid);
		params.put("ext", extConfig);
		return this.api(URL.SERVER_URL_SERVER_USER_INFO, params);
	}

	private DataRow api(URL url, Map<String, Object> params){
		if(null == params){
			params = new HashMap<String,Object>();
			params.put("version", SSOConfig.VERSION);
		}
		return this.sdk.api(HttpUtil.mergePath(config.SERVER_API_HOST, url.getCode()), params);
	}
	private DataRow api(URL url){
		return this.api(url, null);
	}
	/**
	 *   调用用户退出接口，返回结果
	 */
	public boolean userExit(String openid){
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("openid", openid);
		DataRow row = this.api(SSOConfig.URL.SERVER_URL_SERVER_USER_EXIT, params);
		return row.getBoolean("result", false);
	}

 
}
