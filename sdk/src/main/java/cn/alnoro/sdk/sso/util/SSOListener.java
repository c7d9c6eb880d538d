package cn.alnoro.sdk.sso.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.anyline.entity.DataRow;
import org.springframework.web.servlet.ModelAndView;

/**
 * Hooks the SSO flow calls at each step, from login through confirmation, registration, update and
 * exit. Each hook receives the active SSOConfig, so one implementation can serve several client
 * keys. Hooks that return boolean let the implementation stop the step: a false from beforeLogin
 * or beforeExit cancels the login redirect or the exit. Hooks declared with throws Exception may
 * abort the current step by throwing. success must return the row to keep in the session, and fail
 * must return the view shown to the user.
 */
public interface SSOListener {

	/**
	 * 采集通过本地系统验证用户  
	 * @param request 
	 * @param response 
	 * @param config 
	 * @param user 
	 * @return 用户存在并合格
	 */
	public boolean checkUser(HttpServletRequest request, HttpServletResponse response, SSOConfig config, DataRow user);
	
	/**
	 *【仅应用程序内部授权时】 登录前处理 false:不发起登录<br/>
	 * @param request 
	 * @param response
	 * @param config 
	 * @return false 不跳
	 */
	public boolean beforeLogin(HttpServletRequest request, HttpServletResponse response, SSOConfig config);

	/**
	 * 【登录】成功后跳转
	 * @param request 
	 * @param response
	 * @param config 
	 * @param url
	 * @return 最终的跳转地址
	 */
	public String beforeRedirect(HttpServletRequest request, HttpServletResponse response, SSOConfig config, String url);

	
	/**
	 * 【登录】回调后确认校验用户是否登录成功<br/>
	 * @param request 
	 * @param response
	 * @param config 
	 * @param identity 识别码
	 * @param authenticator 鉴定码
	 * @throws Exception 
	 */
	public void beforeConfirm(HttpServletRequest request, HttpServletResponse response, SSOConfig config, String identity, String authenticator) throws Exception;

	
	/**
	 * 【登录】回调确认用户登录成功后<br/>
	 * @param request 
	 * @param response 
	 * @param success 校验结果
	 * @param config
	 * @param user
	 */
	public void afterConfirm(HttpServletRequest request, HttpServletResponse response, boolean success, SSOConfig config, DataRow user);

	
	/**
	 * 【仅自动登录/线框登录】openid在本地没绑定帐号时是否允许注册 如果不允许注册  用户不登录
	 * @param request 
	 * @param response
	 * @param config 
	 * @param user
	 * @param openid 
	 * @return true允许
	 * @throws Exception 
	 */
	public boolean beforeReg(HttpServletRequest request, HttpServletResponse response, SSOConfig config, DataRow user, String openid) throws Exception;
	
	/**
	 * 【仅自动登录/线框登录】注册用户后将openid写入本地用户
	 * @param request 
	 * @param response
	 * @param config 
	 * @param user
	 * @param openid 
	 * @throws Exception 
	 */
	public void afterReg(HttpServletRequest request, HttpServletResponse response, SSOConfig config, DataRow user, String openid) throws Exception;
	

	/**
	 * 【授权登录】授权登录前尝试更新用户信息 如(微信昵称，头像)<br/>
	 * 根据需要处理更新后，可以不执行afterUpdate
	 * @param request 
	 * @param response
	 * @param config 
	 * @param user
	 * @param openid
	 * @return boolean
	 * @throws Exception 
	 */
	public boolean beforeUpdate(HttpServletRequest request, HttpServletResponse response, SSOConfig config, DataRow user, String openid) throws Exception;

	
	/**
	 * 【授权登录】更新用户信息后 如(微信昵称，头像)<br/>
	 * @param request 
	 * @param response
	 * @param config 
	 * @param user
	 * @param openid
	 * @throws Exception 
	 */
	public void afterUpdate(HttpServletRequest request, HttpServletResponse response, SSOConfig config, DataRow user, String openid) throws Exception;
	
	
	/**
	 * 登录失败时处理<br/>
	 * @param request 
	 * @param response 
	 * @param config
	 * @param user
	 * @param openid
	 * @return 失败后返回的视图
	 */
	public ModelAndView fail(HttpServletRequest request, HttpServletResponse response, SSOConfig config, DataRow user, String openid);
	
	
	/**
	 * 登录成功后处理<br/>
	 * @param request 
	 * @param response 
	 * @param config
	 * @param user
	 * @param openid
	 * @return user 需要存入session中的用户
	 */
	public DataRow success(HttpServletRequest request, HttpServletResponse response, SSOConfig config, DataRow user, String openid);
	
	/**
	 * 【退出时】清空一些数据，redis
	 * @param request 
	 * @param response 
	 * @param config
	 * @param user
	 * @return 返回false，中断退出
	 */
	public boolean beforeExit(HttpServletRequest request, HttpServletResponse response, SSOConfig config, DataRow user);
	
	/**
	 * 【退出后】清空一些数据，redis
	 * @param request 
	 * @param response 
	 * @param config
	 * @param user
	 */
	public void afterExit(HttpServletRequest request, HttpServletResponse response, SSOConfig config, DataRow user);
}
