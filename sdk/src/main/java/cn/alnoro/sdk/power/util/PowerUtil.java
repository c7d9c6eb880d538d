/*
 * Client for the remote permission service. Each public method builds a parameter map, posts it to
 * one PowerConfig.URL endpoint through the SDKUtil bound to this instance, and returns either the
 * raw response row or, for list queries, the response's data set. Instances are cached per
 * configuration key. getInstance pairs the PowerConfig of that key with the SDKUtil named by its
 * SDK_CONFIG_KEY, and the private api helpers resolve each endpoint against that SDK's HOST.
 */
package cn.alnoro.sdk.power.util;

import cn.alnoro.sdk.util.SDKUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.anyline.entity.DataRow;
import org.anyline.entity.DataSet;
import org.anyline.net.HttpUtil;
import org.anyline.util.BasicUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PowerUtil {
	private static Logger log = LoggerFactory.getLogger(PowerUtil.class);
	private PowerConfig config = null;
	private SDKUtil sdk = null;
	public PowerConfig getConfig(){
		return config;
	}
	/**
	 * Lazily filled cache holding one client per key; nothing here removes entries.
	 */
	private static Hashtable<String, PowerUtil> instances = new Hashtable<>();
	public static PowerUtil getInstance() {
		return getInstance("default");
	}
	public static PowerUtil getInstance(String key) {
		if(BasicUtil.isEmpty(key)) {
			key = "default";
		}
		PowerUtil util = instances.get(key);
		if(null == util) {
			util = new PowerUtil();
			// A PowerConfig must be loaded for this key, because reading SDK_CONFIG_KEY on a
			// missing one throws NullPointerException.
			PowerConfig config = PowerConfig.getInstance(key);
			util.config = config;
			util.sdk = SDKUtil.getInstance(config.SDK_CONFIG_KEY);
			instances.put(key,util);
		}
		return util;
	}
	private DataRow api(PowerConfig.URL url, Map<String		, Object> params) {
		// mergePath joins the SDK host and the endpoint path into the request URL. A null params
		// map is passed on as is.
		return sdk.api(HttpUtil.mergePath(sdk.getConfig().HOST, url.getCode()), params);
	}

	private DataRow api(PowerConfig.URL url) {
		return api(url,null);
	}
	/**
	 * 用户权限列表
	 * @param openid
	 * @return
	 */
	public DataSet userPowerList(String openid) {
		// Starts empty, so callers get an empty set rather than null when the call returns no row
		// or the result flag is false or absent.
		DataSet set = new DataSet();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("openid", openid);
		DataRow row = api(PowerConfig.URL.SERVER_URL_USER_POWER_LIST, params);
		if(null != row){
			boolean result = row.getBoolean("result", false);
			if(result) {
				set = row.getSet("data");
			}
		}
		return set;
	}
	
	/**
	 * Same request shape and result handling as userPowerList, sent to the downward-list endpoint.
	 */
	public DataSet permiListDownInheritance(String openid){
		DataSet set = new DataSet();
		Map<String, Object> params = new HashMap<>();
		params.put("openid", openid);
		DataRow row = api(PowerConfig.URL.SERVER_URL_USER_POWER_LIST_DOWNWARD,params);
		if(null != row){
			boolean result = row.getBoolean("result", false);
			if(result){
				set = row.getSet("data");
			}
		}
		return set;
	}
	/**
	 * 用户权限数据列表
	 * @param openid
	 * @param power
	 * @return
	 */
	public DataSet userPowerDataList(String openid, String power) {
		DataSet set = new DataSet();
		Map<String, Object> params = new HashMap<>();
		params.put("openid", openid);
		params.put("power", power);
		DataRow row = api(PowerConfig.URL.SERVER_URL_USER_POWER_DATA_LIST, params);
		if(null != row){
			boolean result = row.getBoolean("result", false);
			if(result){
				set = row.getSet("data");
			}
		}
		return set;
	}
	
	/**
	 * 用户角色列表
	 * @param openid
	 * @return
	 */
	public DataSet userRoleList(String openid) {
		DataSet set = new DataSet();
		Map<String, Object> params = new HashMap<>();
		params.put("openid", openid);
		DataRow row = api(PowerConfig.URL.SERVER_URL_USER_ROLE_LIST,params);
		if(null != row){
			boolean result = row.getBoolean("result", false);
			if(result) {
				set = row.getSet("data");
			}
		}
		return set;
	}
	
	public boolean hasRole(String openid, String role) {
		DataSet roles = userRoleList(openid);
		// Matches role against the CODE column of the user's role list. A failed call gives an
		// empty list, so the answer is false.
		DataRow row = roles.getRow("CODE", role);
		if(null == row) {
			return false;
		}else {
			return true;
		}
	}
	
	/**
	 * 角色已经授权的用户列表
	 * @param roleid
	 * @return
	 */
	public DataSet roleUserList(String roleid) {
		DataSet set = new DataSet();
		Map<String, Object> params = new HashMap<>();
		params.put("roleid", roleid);
		DataRow row = api(PowerConfig.URL.SERVER_URL_USERS_WITH_EXISTING_ROLE, params);
		if(null != row){
			boolean result = row.getBoolean("result", false);
			if(result) {
				set = row.getSet("data");
			}
		}
		return set;
	}
	
	/**
	 * 定义用户权限
	 * @param nm
	 * @param code
	 * @param base_code 用户角色
	 * @param userid 角色的用户列表 {@link #roleUserList}
	 * @param used
	 * @return
	 */
	public DataRow siteSettingsAdministrator(String nm, String code, String base_code, List<?> userid, List<?> used) {
		Map<String, Object> params = new HashMap<>();
		params.put("nm", nm);
		params.put("code", code);
		params.put("base_code", base_code);
		params.put("userid", userid);
		params.put("used", used);
		// The response row is returned unchecked, so the caller must test its result flag.
		DataRow row = api(PowerConfig.URL.SERVER_URL_SITE_SETTINGS_ADMIN, params);
		return row;
	}
		
	public DataRow savePowers(DataSet powers) {
		Map<String, Object> params = new HashMap<String, Object>();
		
		// These three values are written into the caller's set before it is serialised, so this
		// call changes the DataSet that was passed in.
		powers.put("URL", "");
		powers.put("DATA_SOURCE_ID", "");
		powers.put("SORT_CODE", "1");
		
		// The whole set is sent as one JSON string under the powers parameter.
		params.put("powers", powers.toJSON());

		DataRow row = api(PowerConfig.URL.SERVER_URL_USER_POWER_DEFINITION, params);
		return row;
	}
	
	/**
	 * 上报数据权限
	 * @param params
	 */
	public DataRow dataAuthReport(Map<String, Object> params) {
		DataRow row = api(PowerConfig.URL.SERVER_URL_DATA_AUTHORITY_REPORTING,params);
		return row;
	}
	
	/**
	 * 上报数据权限
	 */
	public DataRow dataAuthReport(String id, String title, String baseid, String userid, List<?> powerids) {
		// Builds the report map with upper-case keys, which the map overload sends unchanged;
		// powerids goes under POWERS.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("DATA_CODE", id);// 标识：数据权限的code，惟一标识
		params.put("PID", baseid);// 数据权限
		params.put("USER_ID", userid);// 用户id
		params.put("POWERS", powerids);// 功能权限
		params.put("DATA_NM", title);// 数据权限名称
		DataRow row = dataAuthReport(params);
		return row;
	}
	/**
	 * 上报数据权限
	 */
	public DataRow dataAuthReport(String id,String title,String baseid,List<?> userid) {
		// Unlike the single-user overload, this one sends a list of user ids and no POWERS entry.
		Map<String, Object> params = new HashMap<String, Object>();
		//标识：数据权限的code，惟一标识
		params.put("DATA_CODE", id);
		//数据权限
		params.put("PID", baseid);
		//用户id
		params.put("USER_ID", userid);
		//数据权限名称
		params.put("DATA_NM", title);
		DataRow row = dataAuthReport(params);
		return row;
	}
	
	/**
	 * 用户部门权限
	 * @param openid
	 */
	public DataSet getDeptList(String openid) {
		DataSet set = new DataSet();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("openid", openid);
		// Uses the organisation-structure endpoint, with the same result handling as the other
		// list methods.
		DataRow row = api(PowerConfig.URL.SERVER_URL_ORG_STRUCTURE_PERMISSION, params);
		if(null != row){
			boolean result = row.getBoolean("result", false);
			if(result) {
				set = row.getSet("data");
			}
		}
		return set;
	}
}
