/*
 * JSP body tag that prints its body only when the session's logged-in user passes role, power and
 * data checks, and prints the else value otherwise. Each check loads the user's role, power or
 * power-data list, either from a configured table through the Spring-provided service or from
 * PowerUtil. The lists are cached in session maps keyed by the user's openid and reloaded once the
 * DataSet reports expiry. Role runs first, then power, then data, and any failure stops the later
 * checks from granting access. Attributes are reset in release after every evaluation.
 */
package cn.alnoro.sdk.tag;

import cn.alnoro.sdk.power.util.PowerConfig;
import cn.alnoro.sdk.power.util.PowerUtil;
import cn.alnoro.sdk.sso.util.SSOConfig;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

import org.anyline.entity.DataRow;
import org.anyline.entity.DataSet;
import org.anyline.service.AnylineService;
import org.anyline.util.BasicUtil;
import org.anyline.util.ConfigTable;
import org.anyline.util.SpringContextUtil;
import org.anyline.web.tag.BaseBodyTag;

/**
 * 授权标签
 */
public class Power extends BaseBodyTag {
 
	private static final long serialVersionUID = 1L;
	private boolean debug = false ;
	private String power = null;
	private String role = null;
	private String data = null;
	/**
	 * Cache lifetime handed to DataSet.isExpire for every cached list; release restores this
	 * default.
	 */
	private long expire = 300000;
	private Object elseValue = "";
	private AnylineService service = null;
	@Override
	public int doEndTag() throws JspException {
		// With neither power nor role set, the tag writes nothing at all, not even its body, and
		// any data attribute is ignored.
		if(BasicUtil.isNotEmpty(power) || BasicUtil.isNotEmpty(role)){
			if(null == service){
				// The service is looked up lazily once per tag instance and kept across uses,
				// since release does not clear it.
				service = (AnylineService)SpringContextUtil.getBean("anyline.service");
			}
			try{
				DataRow user = (DataRow) pageContext.getSession().getAttribute(SSOConfig.getInstance().USER_SESSION_KEY_DATA_ROW);
				if(ConfigTable.isDebug() && log.isWarnEnabled()){
				}
				String openid = null;
				DataRow userRole = null;
				DataRow userPower = null;
				//配置
				PowerConfig config = PowerConfig.getInstance();
				
				HttpSession session = pageContext.getSession();
				JspWriter out = pageContext.getOut();
				if(BasicUtil.isEmpty(body)){
					body = "";
				}
				if(BasicUtil.isEmpty(elseValue)){
					elseValue = "";
				}
				boolean chk = true;
				// No logged-in user means access is denied and elseValue is printed.
				if(null != user){
					openid = user.getString(SSOConfig.getInstance().LOCAL_USER_SSO_OPENID_KEY);
					//角色检测逻辑
					if(BasicUtil.isNotEmpty(role)){
						Map<String,DataSet> sessionRoles = (Map<String,DataSet>)pageContext.getSession().getAttribute("dp_user_role_list");
						DataSet roles = null;
						// A new map is stored in the session before it is filled, so the put below
						// lands in the session-held map by reference.
						if(null == sessionRoles){
							sessionRoles = new HashMap<String,DataSet>();
							session.setAttribute("dp_user_role_list", sessionRoles);
						}else{
							roles = sessionRoles.get(openid);
						}
						// A missing or expired entry triggers a reload; the table route filters by
						// USER_FOREIGN_KEY equal to the user id.
						if(null == roles || roles.isExpire(expire)){
							String table = config.USER_ROLE_TABLE;
							if(BasicUtil.isNotEmpty(table)){
								roles = service.querys(table, config.USER_FOREIGN_KEY+":"+user.getId());
							}else{
								roles = PowerUtil.getInstance().userRoleList(openid);
							}
							sessionRoles.put(openid, roles);
						}	
						//判断检测角色列表中是否包含role
						String[] roleList = role.split("\\|");
						boolean roleChk = false;
						// Any-of check: "a|b" passes if the user has role a or role b.
						for(String item:roleList){
							userRole = roles.getRow(config.ROLE_FOREIGN_KEY,item);
							if(null != userRole){
								roleChk = true;
								break;
							}	
						}
						// All-of check: "a&b" passes only if both a and b are found; for "a|b"
						// this yields one item "a|b", so only the any-of loop can pass it.
						roleList = role.split("&");
						int qty = roleList.length;
						int chkQty = 0;
						for(String item:roleList){
							userRole = roles.getRow(config.ROLE_FOREIGN_KEY, item);
							if(null != userRole){
								chkQty ++;
							}
						}
						// Either loop succeeding grants the role check.
						if(qty >0 && qty == chkQty){
							roleChk = true;
						}
						chk = roleChk;
					}

					if(chk){
						//权限检测逻辑
						if(BasicUtil.isNotEmpty(power)){ 
							Map<String,DataSet> sessionPowers = (Map<String,DataSet>)pageContext.getSession().getAttribute("dp_user_power_list");
							DataSet powers = null;
							if(null == sessionPowers){
								sessionPowers = new HashMap<String,DataSet>();
								session.setAttribute("dp_user_power_list", sessionPowers);
							}else{
								powers = sessionPowers.get(openid);
							}
							if(null == powers || powers.isExpire(expire)){
								String table = config.USER_POWER_TABLE;
								if(BasicUtil.isNotEmpty(table)){
									powers = service.querys(table, config.USER_FOREIGN_KEY+":"+user.getId());
								}else{
									powers = PowerUtil.getInstance().userPowerList(openid);
								}
								sessionPowers.put(openid, powers);
							}	
							// The power attribute is matched as one exact value, with no
							// splitting.
							userPower= powers.getRow(config.POWER_FOREIGN_KEY,power);
							if(null == userPower){
								chk = false;
							}
						}
					}
					
				}else{
					chk = false;
				}
				//数据检测逻辑
				if(chk && BasicUtil.isNotEmpty(data)){
					 
					// This cache is kept per power value, so each power has its own map of openid
					// to data lists.
					Map<String ,DataSet> sessionDatas = (Map<String,DataSet>) session.getAttribute("dp_user_power_data_list_"+power);
					if(null == sessionDatas){
						sessionDatas = new HashMap<String,DataSet>();
						session.setAttribute("dp_user_power_data_list_"+power,sessionDatas);
					}	
					DataSet datas = sessionDatas.get(openid);
					if(null == datas || datas.isExpire(expire)){
						String table = PowerConfig.getInstance().USER_POWER_DATA_TABLE;
						if(BasicUtil.isNotEmpty(table)){
							datas = service.querys(table, config.USER_FOREIGN_KEY+":"+user.getId(),config.POWER_FOREIGN_KEY+":"+power);
						}else{
							datas = PowerUtil.getInstance().userPowerDataList(openid,power);
						}
						sessionDatas.put(openid, datas);
					}
					// The user must hold a row whose DATA_FOREIGN_KEY equals data under this
					// power.
					DataRow powerData = datas.getRow(config.DATA_FOREIGN_KEY,data);
					if(null == powerData){
						chk = false;
					}
				}
					
				if(chk){
					out.print(body);
				}else{
					out.print(elseValue);
				}
				
				
			}catch(Exception e){
				e.printStackTrace();
				if(ConfigTable.isDebug() && log.isWarnEnabled()){
					e.printStackTrace();
				}
			}finally{
				// Clearing attributes in finally keeps a reused tag instance from carrying this
				// use's role, power or data into the next.
				release();
			}
		}
		return EVAL_PAGE;
		
	}

	@Override
	public void release() {
		super.release();
		power = null;
		data = null;
		elseValue = "";
		expire = 300000;
		role = null;
	}

 
	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public String getPower() {
		return power;
	}

	public void setPower(String power) {
		this.power = power;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public long getExpire() {
		return expire;
	}

	public void setExpire(long expire) {
		this.expire = expire;
	}
	public void setElse(Object elsev){
		this.elseValue = elsev;
	}
	public Object getElse() {
		return elseValue;
	}
}
