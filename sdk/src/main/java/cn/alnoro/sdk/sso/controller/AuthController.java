/*
 * Spring MVC endpoints for single sign-on. cbk turns an SSO login token into a session user, exit
 * ends the local session and tells the SSO server, and etmq lets the SSO server end a user's login
 * by openid. The callback verifies the token through SSOUtil, can sync the user into a configured
 * local table, stores the user in the session, and then redirects. An optional SSOListener,
 * injected under the name sso.listener, is called around each step. It can veto updates,
 * registrations or exits, replace the session user, or supply the failure view.
 */
package cn.alnoro.sdk.sso.controller;

import cn.alnoro.sdk.sso.util.SSOConfig;
import cn.alnoro.sdk.sso.util.SSOListener;
import cn.alnoro.sdk.sso.util.SSOUtil;
import cn.alnoro.sdk.util.SDKConfig;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.anyline.controller.impl.AnylineController;
import org.anyline.entity.DataRow;
import org.anyline.entity.DataSet;
import org.anyline.util.BasicUtil;
import org.anyline.util.regular.Regular;
import org.anyline.util.regular.RegularUtil;
import org.anyline.web.util.WebUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller("cn.alnoro.sso.sdk.AuthController")
@RequestMapping("/sso/auth")
public class AuthController extends AnylineController{
	/**
	 * Optional: every hook call is guarded by a null check, so the flow works without a listener.
	 */
	@Autowired(required = false)
	@Qualifier("sso.listener") 
	protected SSOListener listener;
	@RequestMapping("cbk")
	public ModelAndView callback(HttpServletRequest request, HttpServletResponse response){
		ModelAndView mv = new ModelAndView();
		HttpSession session = request.getSession();
		log.warn("[sso callback][linstener:{}]",listener);
		SSOConfig config = SSOConfig.getInstance();
		String token = getParam("token");
		String state = getParam("state");
		String cfg = getParam("cfg");
		String callback = getParam("callback");
		DataRow user = null;
		try{
			// Only a callback that is relative or points at this server is followed. An empty or
			// foreign URL is replaced by CALLBACK_SUCCESS_URL.
			if(BasicUtil.isEmpty(callback) || !isLocalUrl(request, callback)){
				callback = config.CALLBACK_SUCCESS_URL;
			}

			if(null != listener){
				listener.beforeConfirm(request, response, config, token, state);
			}
			// The verification result reaches afterConfirm before it is checked, so the listener
			// also sees failed attempts.
			DataRow row = SSOUtil.getInstance().cehckLoginToken(token);
			if(null != listener){
				listener.afterConfirm(request, response, row != null, config, row);
			}
			if(null == row || !row.getBoolean("result",false)){
				if(null != listener){
					listener.fail(request, response, config, row, "用户不存在");
				}
				return createErrorView(request, response, null != row?row.getString("MESSAGE"):"用户不存在");
			}

			// The data field of a successful token check is the user's SSO openid, which is used
			// as dpopenid from here on.
			String dpopenid = row.getString("data");
			String tab = config.LOCAL_USER_TABLE;
			String fk = config.LOCAL_USER_SSO_OPENID_KEY;

			//根据配置信息到本地数据库查询或初始化用户(第一次登录)
			if(BasicUtil.isNotEmpty(tab) && BasicUtil.isNotEmpty(fk)){
				//有本地配置 且 有外键 或关联业务主键
				user = service.query(tab, fk+":"+dpopenid);
				if(null == user){
					user = new DataRow();
				}
				user.put(fk, dpopenid);

				//根据LOCAL_USER_COLUM补充本地用户字段 格式 列:键:{表.列(条件)} 依次取第一个非空值
				if(BasicUtil.isNotEmpty(config.LOCAL_USER_COLUM)){
					//到SSO 基础用户结构 查询
					row = SSOUtil.getInstance().getUserInfo(dpopenid, cfg);
					// From here on, row holds the user data from the SSO server, which the column
					// mapping reads.
					row = row.getRow("data");
					//根据LOCAL_USER_COLUM补充本地信息
					String[] cols = config.LOCAL_USER_COLUM.split(","); 
					// Each entry is either a plain column copied from the SSO row under the same
					// name, or col:key1:key2, whose keys are tried in order until one gives a
					// non-empty value. For example, NAME:NICK:REAL_NAME takes NICK if it is set,
					// else REAL_NAME. A failure in one entry is reported to the listener and the
					// loop continues.
					for(String col:cols){
						try{
							if(col.contains(":")){
								String[] tmps = col.split(":");
								col = tmps[0];
								for(int i=1;i<tmps.length; i++){
									String key = tmps[i];
									String val = getValue(row, key);
									if(BasicUtil.isNotEmpty(val)){
										user.put(col, val);
										break;
									}
								}
							}else{
								user.put(col, row.getString(col));
							}
						}catch(Exception e){
							if(null != listener){
								listener.fail(request, response, config, user, e.getMessage());
							}
						}
					}
				}
				// isNew separates a row loaded by the query above from the fresh row created for a
				// first login.
				if(!user.isNew()){
					//更新
					boolean update = true;
					if(null != listener){
						update = listener.beforeUpdate(request, response, config, user, state);
					}
					if(update){
						String ignores = config.IGNORE_UPDATE_COLUMN;
						if(BasicUtil.isNotEmpty(ignores)){
							String[] cols = ignores.split(",");
							// Columns named in IGNORE_UPDATE_COLUMN are dropped from the update,
							// so their local values stay as they are on later logins.
							user.removeUpdateColumns(cols);
						}
						service.save(tab, user);
						if(null != listener){
							listener.afterUpdate(request, response, config, user, state);
						}
					}
				}else{
					
					//注册
					boolean reg = true;
					if(null != listener){
						reg = listener.beforeReg(request, response, config, user, state);
					}
					if(reg){
						service.save(tab, user);
						if(null != listener){
							listener.afterReg(request, response, config, user, state);
						}
					}
				}
			}else{
				//本地无配置表
				//直接从中心sso(基础用户结构)取用户信息
				row = SSOUtil.getInstance().getUserInfo(dpopenid, cfg);
				user = row.getRow("data");
			}
			// Only the branch without a local table can leave user null, which happens when the
			// SSO response has no data row. The openid is then released through removeOpenid.
			if(null == user){
				if(null != listener){
					listener.fail(request, response, config, user, "用户不存在");
				}
				getRequest().setAttribute("msg", "用户未授权或信息不存在");
				SSOUtil.getInstance().removeOpenid(dpopenid);
				return createErrorView(request, response, "用户未授权或信息不存在,请检查配置文件:LOCAL_USER_TABLE,LOCAL_USER_SSO_OPENID_KEY");
			}else{
				// row is whichever response was assigned last above, so the fields the OPENID
				// check sees depend on the branch taken. A binding for each user and cfg is saved
				// once in EXT_OPENID_TABLE and added to the session's openid set.
				if(null != row && row.isNotEmpty("OPENID") && null != config.USER_OPENID_SESSION_KEY){
					DataSet openids = (DataSet)session.getAttribute(config.USER_OPENID_SESSION_KEY);
					if(null == openids){
						openids = new DataSet();
					}
					DataRow open = service.query(config.EXT_OPENID_TABLE, "USER_ID:"+user.getId(), "EXT_CONFIG_CODE:"+cfg);
					if(null == open){
						open = new DataRow();
						open.copy(row, "OPENID","UNIONID","EXT_APP_ID");
						open.put("DP_OPENID", dpopenid);
						open.put("EXT_CONFIG_CODE", cfg);
						open.put("USER_ID", user.getId());
						service.save(config.EXT_OPENID_TABLE, open);
					}
					openids.add(open);
					session.setAttribute(config.USER_OPENID_SESSION_KEY, openids);
				}
			}
			if(null != listener){
				// The listener's return value replaces the session user.
				user = listener.success(request, response, config, user, state);
			}
			user.put("DP_OPENID", dpopenid);
			// Both keys get the DataRow. USER_SESSION_KEY may be overwritten with an entity below,
			// while USER_SESSION_KEY_DATA_ROW keeps the row that exit() reads.
			session.setAttribute(config.USER_SESSION_KEY, user);
			session.setAttribute(config.USER_SESSION_KEY_DATA_ROW, user);
			//兼容当前项目
			if(BasicUtil.isNotEmpty(config.LOCAL_USER_ENTITY_CLASS)){
				try {
					session.setAttribute(config.USER_SESSION_KEY, user.entity(Class.forName(config.LOCAL_USER_ENTITY_CLASS)));
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
			// Registers this session under the SSO openid; etmq later hands an openid to
			// SSOUtil.logout.
			SSOUtil.regLoginSession(dpopenid, session);
			
			// 31536000 seconds is 365 days.
			WebUtil.setCookie(response, "DP_OPENID", dpopenid, 31536000);
			mv = new ModelAndView("redirect:"+callback);
		}catch(Exception e){
			e.printStackTrace();
			// The listener may supply the failure view. Without a listener, or if it returns null,
			// the default error view is used.
			if(null != listener){
				mv = listener.fail(request, response, config, user, e.getMessage());
			}
			if(null == listener || null == mv){
				mv = createErrorView(request, response, e.getMessage());
			}
		}
		return mv;
	}
	@RequestMapping("exit")  
	@ResponseBody  
	public String exit(HttpServletRequest request, HttpServletResponse response,  HttpSession session) {  
		SSOConfig config = SSOConfig.getInstance();
		log.warn("[退出登录][session:"+session+"][config:"+config+"]");
		try{
			DataRow user = (DataRow)session.getAttribute(config.USER_SESSION_KEY_DATA_ROW);
			
			if(null != listener){
				// When beforeExit returns false, the session stays intact but success is still
				// returned.
				if(!listener.beforeExit(request, response, config, user)){
					return success();
				}
			}
			
			session.removeAttribute(config.USER_SESSION_KEY_DATA_ROW);
			//兼容
			session.removeAttribute(config.USER_SESSION_KEY);
			
			if(null != user){
				// Login puts DP_OPENID on the user; the configured openid column is the fallback
				// when it is empty.
				String openid = user.getString("DP_OPENID");
				
				if(BasicUtil.isEmpty(openid)){
					openid = user.getString(config.LOCAL_USER_SSO_OPENID_KEY);
				}
				//通知
				boolean result = SSOUtil.getInstance().userExit(openid);
				log.warn("[退出登录][result:{}]",result);
			}
			if(null != listener){
				listener.afterExit(request, response, config, user);
			}
			log.warn("[退出登录][user:{}]",user);
		}catch(Exception e){
			e.printStackTrace();
		}
		// Success is returned even when the steps above throw.
		return success();  
	}


	@RequestMapping("etmq")  
	@ResponseBody  
	public String exitMq() {
		// Logout runs only when openid is present and app and secret equal the SDK's APP_KEY and
		// APP_SECRET.
		String app = getParam("app");
		String secret = getParam("secret");
		String openid = getParam("openid");
		
		// 校验身份
		if(BasicUtil.isNotEmpty(app) 
				&& BasicUtil.isNotEmpty(secret) 
				&& BasicUtil.isNotEmpty(openid)
				&& app.equals(SDKConfig.getInstance().APP_KEY)
				&& secret.equals(SDKConfig.getInstance().APP_SECRET)){
			//处理消息
			SSOUtil.logout(openid);
		}
		// Success is returned whether or not the credentials matched, so the caller can't tell
		// whether logout ran.
		return success();  
	}
	private ModelAndView createErrorView(HttpServletRequest request, HttpServletResponse response, String msg){
		ModelAndView mv = null;
		request.setAttribute("msg", msg);
		log.warn(msg);
		// Fallback order: CALLBACK_FAIL_PAGE as a view, then CALLBACK_FAIL_URL as a redirect.
		// Otherwise the message is written straight into the response and null is returned.
		if(BasicUtil.isNotEmpty(SSOConfig.getInstance().CALLBACK_FAIL_PAGE)){
			return new ModelAndView(SSOConfig.getInstance().CALLBACK_FAIL_PAGE);
		}else if(BasicUtil.isNotEmpty(SSOConfig.getInstance().CALLBACK_FAIL_URL)){
			return new ModelAndView("redirect:"+SSOConfig.getInstance().CALLBACK_FAIL_URL);
		}
		try{
			response.setContentType("text/json; charset=UTF-8");
			response.setCharacterEncoding("UTF-8");
			response.getWriter().println(msg);
			log.warn("请配置CALLBACK_FAIL_PAGE或CALLBACK_FAIL_URL");

		}catch(IOException e){
			e.printStackTrace();
		}

		return mv;
	}
	private boolean isLocalUrl(HttpServletRequest request, String url){
		try{
			URI uri = new URI(url);
			String host = uri.getHost();
			String scheme = uri.getScheme();
			if(null == host){
				// Without a host, a URL counts as local only when it has neither scheme nor
				// authority. For example, /home passes while mailto:x does not.
				return null == scheme && null == uri.getRawAuthority();
			}
			// With a host, the scheme must be absent, http or https, and the host must equal the
			// request's server name, so a URL naming any other host fails.
			return (null == scheme || "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
					&& host.equalsIgnoreCase(request.getServerName());
		}catch(URISyntaxException e){
			return false;
		}
	}
	private String getValue(DataRow row, String key){
		String val = null;
		try{
			// A key in braces is a local-table lookup written {TABLE.COL(conditions)}. For
			// example, {USER.NAME(cond)} gives table USER, column NAME and condition cond, and
			// NAME of the first matching row is returned. Any other key is read directly from the
			// SSO row.
			if(key.startsWith("{") && key.endsWith("}")){
				key = key.substring(1,key.length()-1);
				String table = key.substring(0,key.indexOf("."));
				String col  = key.substring(key.indexOf(".")+1, key.indexOf("("));
				String[] cons = key.substring(key.indexOf("(")+1, key.indexOf(")")).split(",");
				String[] conditions = new String[cons.length];
				int idx = 0;
				for(String con:cons){
					// Each {column} placeholder found in the key is replaced in the condition by
					// that column of the SSO row, or by an empty string when the column is
					// missing.
					if(con.contains("{") && con.contains("}")){
						List<String> ks = RegularUtil.fetch(key, "\\{\\w+\\}",Regular.MATCH_MODE.CONTAIN, 0);
						for(String k:ks){
							String v = row.getString(k.replace("{", "").replace("}", ""));
							if(null == v){
								v = "";
							}
							con = con.replace(k,v);
						}
					}
					conditions[idx++] = con;
				}
				DataRow localRow = service.query(table, conditions);
				if(null != localRow){
					val = localRow.getString(col);
				}
			}else{
				val = row.getString(key);
			}

		}catch(Exception e){
			// A malformed expression, such as one without a dot or parentheses, ends up here and
			// yields null, so the caller moves on to its next key.
			log.warn("[本地信息查询异常][key:"+key+"]");
			e.printStackTrace();
		}
		return val;
	}
}
