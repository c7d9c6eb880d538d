/*
 * Decides whether the session's user meets role, permission and data requirements, and wraps the
 * calls to the remote authorization service. Instances, one per key, pair an AuthorizeConfig with
 * the SDKUtil it names and post openid-based requests to the paths in AuthorizeConfig.URL. The
 * static check loads roles, permissions and permission data from local tables through
 * AnylineService or from the remote service. It caches each set in session maps keyed by openid
 * until the set expires. It then tests role, permission and data in that order, each only if the
 * earlier steps passed.
 */
package cn.alnoro.sdk.authorize.util;

import cn.alnoro.sdk.sso.util.SSOConfig;
import cn.alnoro.sdk.util.SDKUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.anyline.entity.DataRow;
import org.anyline.entity.DataSet;
import org.anyline.net.HttpUtil;
import org.anyline.service.AnylineService;
import org.anyline.util.BasicUtil;
import org.anyline.util.ConfigTable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthorizeUtil {
	private static Logger log = LoggerFactory.getLogger(AuthorizeUtil.class);
	private AuthorizeConfig config = null;
	private SDKUtil sdk = null;
	
	public AuthorizeConfig getConfig() {
		return config;
	}
	/**
	 * One instance per config key, created lazily by getInstance and then reused.
	 */
	private static Hashtable<String,AuthorizeUtil> instances = new Hashtable<String,AuthorizeUtil>(); 
	public static AuthorizeUtil getInstance(){
		return getInstance("default");
	}
	public static AuthorizeUtil getInstance(String key){
		if(BasicUtil.isEmpty(key)){key = "default";}
		AuthorizeUtil util = instances.get(key);
		if(null == util){
			util = new AuthorizeUtil();
			// The key must have a loaded AuthorizeConfig; its SDK_CONFIG_KEY selects which SDKUtil
			// instance makes the remote calls.
			AuthorizeConfig config = AuthorizeConfig.getInstance(key);
			util.config = config;
			util.sdk = SDKUtil.getInstance(config.SDK_CONFIG_KEY);
			instances.put(key, util);
		}
		return util;
	}
	
	/**
	 * 调用接口
	 * @param url url 接口地址
	 * @return
	 */
	private DataRow api(AuthorizeConfig.URL url, Map<String, Object> params) {
		// The endpoint is the SDK host joined with the path from URL, e.g. HOST plus
		// "/js/ser/auth/pms/l" for the permission list.
		return sdk.api(HttpUtil.mergePath(sdk.getConfig().HOST, url.getCode()), params);
	}
	private DataRow api(AuthorizeConfig.URL url) {
		return api(url, null);
	}
	
	
	/**
	 * 取权限列表
	 * @param openid 用户open id
	 * @return permissions
	 * 
	 */
	public DataSet permissions(String openid){
		DataSet set = new DataSet();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("openid", openid);
		DataRow row = api(AuthorizeConfig.URL.SERVER_URL_USER_PERMISSION_LIST, params);
		// When there is no response or the "result" flag is false, the method returns the empty
		// set created above instead of null.
		if (null != row && row.getBoolean("result", false)) {
			set = row.getSet("data");
		}
		return set;
	}
	/**
	 * 取数据权限
	 * @param openid 用户open id
	 * @param permission 权限
	 * @return permissions
	 * 
	 */
	public DataSet datas(String openid, String permission){
		DataSet set = new DataSet();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("openid", openid);
		params.put("permission", permission);
		DataRow row = api(AuthorizeConfig.URL.SERVER_URL_USER_PERMISSION_DATA_LIST, params);
		if (null != row && row.getBoolean("result", false)) {
			set = row.getSet("data");
		}
		return set;
	}
	/**
	 * 取用户角色列表
	 * @param openid 用户open id
	 * @return 角色
	 * 
	 */
	public DataSet roles(String openid){
		DataSet set = new DataSet();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("openid", openid);
		DataRow row = api(AuthorizeConfig.URL.SERVER_URL_USER_ROLE_LIST, params);
		if (null != row && row.getBoolean("result", false)) {
			set = row.getSet("data");
		}
		return set;
	}
	/**
	 * 判断用户是否具有角色
	 * @param openid 用户open id
	 * @param role 角色编号
	 * @return boolean
	 */
	public boolean hasRole(String openid, String role){
		DataSet roles = roles(openid);
		// Matches the CODE column exactly, whereas check uses the configurable ROLE_FOREIGN_KEY.
		DataRow row = roles.getRow("CODE", role);
		if(null == row){
			return false;
		}
		return true;
	}
	
	/**
	 * 取包含某个角色的用户
	 * @param role 角色
	 * @return users
	 * 
	 */
	public DataSet users(String role){
		DataSet set = new DataSet();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("role", role);
		DataRow row = api(AuthorizeConfig.URL.SERVER_URL_USERS_WITH_EXISTING_ROLE, params);
		if(null!=row && row.getBoolean("result", false)){
			set = row.getSet("data");
		}
		return set;
	}
	
	/**
	 * 检查权限
	 * @param service
	 * @param session
	 * @param role
	 * @param permission
	 * @param data
	 * @param expire 缓存时间(毫秒)
	 * @return boolean
	 */
	public static boolean check(AnylineService service, HttpSession session, String role, String permission, String data, long expire){
		if (ConfigTable.isDebug() && log.isWarnEnabled()) {
			
		}
		String openid = null;
		DataRow userRole = null;
		DataRow userPermission = null;
		// Always uses the default config, whatever key a caller works with.
		AuthorizeConfig config = AuthorizeConfig.getInstance();
		// A non-positive expire, such as the annotation default -1, falls back to CACHE_EXPIRE,
		// e.g. 300000 ms.
		if (expire <= 0) {
			expire = Long.parseLong(config.CACHE_EXPIRE);
		}
		// The logged-in user row sits under the SSO-configured session key; without it the result
		// is false even when role, permission and data are all empty.
		DataRow user = (DataRow)session.getAttribute(SSOConfig.getInstance().USER_SESSION_KEY_DATA_ROW);
		boolean chk = true;
		if(null != user){
			openid = user.getString(SSOConfig.getInstance().LOCAL_USER_SSO_OPENID_KEY);
			if(BasicUtil.isNotEmpty(role)){
				Map<String, DataSet> sessionRoles = (Map<String, DataSet>)session.getAttribute("dp_user_role_list");
				DataSet roles = null;
				if(null == sessionRoles){
					sessionRoles = new HashMap<String, DataSet>();
					// The new map is stored in the session first and filled through put below.
					session.setAttribute("dp_user_role_list", sessionRoles);
				}else{
					roles = sessionRoles.get(openid);
				}
				// Reloads when nothing is cached for this openid or when the cached set is older
				// than expire milliseconds.
				if(null == roles || roles.isExpire(expire)){
					String table = config.USER_ROLE_TABLE;
					if(BasicUtil.isNotEmpty(table)){
						// Local lookup: rows of USER_ROLE_TABLE whose USER_FOREIGN_KEY equals the
						// user's id, e.g. condition "USER_ID:42".
						roles = service.querys(table, config.USER_FOREIGN_KEY + ":" + user.getId());
					}else{
						// getInstance() uses the default key, so remote lookups go through the
						// default SDK configuration.
						roles = getInstance().roles(openid);
					}
					sessionRoles.put(openid, roles);
				}
				
				chk = false;
				// First pass treats the expression as alternatives: "a|b" passes if either code is
				// found.
				String[] roleList = role.split("\\|");
				boolean roleChk = false;
				for(String item:roleList){
					userRole = roles.getRow(config.ROLE_FOREIGN_KEY, item);
					if(null != userRole){
						roleChk = true;
						break;
					}
				}
				
				// Second pass treats it as a conjunction: "a&b" passes only if every code is
				// found. Both passes split the whole string, so "a&b" is a single unmatched item
				// in the first pass, and "a|b" is one item here; a plain "a" passes in both when
				// found.
				roleList = role.split("&");
				int qty = roleList.length;
				int chkQty = 0;
				for(String item:roleList){
					userRole = roles.getRow(config.ROLE_FOREIGN_KEY, item);
					if(null != userRole){
						chkQty++;
					}
				}
				// split drops trailing empty strings, so an expression of only "&" gives qty 0,
				// and this guard keeps that case from passing.
				if(qty>0 && qty == chkQty){
					roleChk = true;
				}
				chk = roleChk;
			}
			// Checked only when the roles passed or none were required; it uses the same caching
			// and two-pass matching as roles, against PERMISSION_FOREIGN_KEY.
			if(chk && BasicUtil.isNotEmpty(permission)){
				chk = false;
				Map<String, DataSet> sessionPermissions = (Map<String, DataSet>)session.getAttribute("dp_user_PERMISSION_list");
				DataSet permissions = null;
				if(null == sessionPermissions){
					sessionPermissions = new HashMap<String, DataSet>();
					session.setAttribute("dp_user_PERMISSION_list", sessionPermissions);
				}else{
					permissions = sessionPermissions.get(openid);
				}
				if(null == permissions || permissions.isExpire(expire)){
					String table = config.USER_PERMISSION_TABLE;
					if(BasicUtil.isNotEmpty(table)){
						permissions = service.querys(table, config.USER_FOREIGN_KEY + ":" + user.getId());
					}else{
						permissions = getInstance().permissions(openid);
					}
					sessionPermissions.put(openid, permissions);
				}
				
				String[] permissionList = permission.split("\\|");
				boolean permissionChk = false;
				for(String item:permissionList){
					userPermission = permissions.getRow(config.PERMISSION_FOREIGN_KEY, item);
					if(null != userPermission){
						permissionChk = true;
						break;
					}
				}
				
				permissionList = permission.split("&");
				int qty = permissionList.length;
				int chkQty = 0;
				for(String item:permissionList){
					userPermission = permissions.getRow(config.PERMISSION_FOREIGN_KEY, item);
					if(null != userPermission){
						chkQty++;
					}
				}
				if(qty>0 && qty == chkQty){
					permissionChk = true;
				}
				
				chk = permissionChk;
			}
		}else{
			chk = false;
		}
		if(chk && BasicUtil.isNotEmpty(data)){
			chk = false;
			// Data sets are cached under a session attribute named after the full permission
			// expression, e.g. "dp_user_PERMISSION_data_list_order" for permission "order".
			Map<String, DataSet> sessionDatas = (Map<String, DataSet>)session.getAttribute("dp_user_PERMISSION_data_list_" + permission);
			if(null == sessionDatas){
				sessionDatas = new HashMap<String, DataSet>();
				session.setAttribute("dp_user_PERMISSION_data_list_" + permission, sessionDatas);
			}
			DataSet datas = sessionDatas.get(openid);
			if(null == datas || datas.isExpire(expire)){
				String table = AuthorizeConfig.getInstance().USER_PERMISSION_DATA_TABLE;
				if(BasicUtil.isNotEmpty(table)){
					// The data table is filtered by the user id and by the whole permission
					// expression.
					datas = service.querys(table, config.USER_FOREIGN_KEY + ":" + user.getId(), config.PERMISSION_FOREIGN_KEY + ":" + permission);
				}else{
					datas = getInstance().datas(openid, permission);
				}
				sessionDatas.put(openid, datas);
			}
			// Passes when some row's DATA_FOREIGN_KEY column equals data; data is a single value
			// and is not split on | or &.
			if(datas.getRow(config.DATA_FOREIGN_KEY, data) != null){
				chk = true;
			}
		}
		return chk;
	}
}
