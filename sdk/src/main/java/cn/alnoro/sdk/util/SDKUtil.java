/*
 * Client for the SDK server: configuration lookups and saves, short URL registration, IP location
 * and a generic API call, with one instance per configuration key cached in a shared table. Most
 * calls add the configured app key, sign the parameters with the app secret, send them to HOST
 * plus an endpoint path and read the JSON reply. ipLocation instead sends an unsigned request to
 * IP_LOCATION_HOST.
 */
package cn.alnoro.sdk.util;

import cn.alnoro.sdk.api.util.AlnoroUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.anyline.entity.DataRow;
import org.anyline.entity.DataSet;
import org.anyline.net.HttpUtil;
import org.anyline.util.BasicUtil;
import org.anyline.util.BeanUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SDKUtil extends AlnoroUtil {
	private static Logger log = LoggerFactory.getLogger(SDKUtil.class);
	private SDKConfig config = null;
	private static Hashtable<String, SDKUtil> instances = new Hashtable<String, SDKUtil>();

	public SDKConfig getConfig() {
		return config;
	}

	public static SDKUtil getInstance() {
		return getInstance("default");
	}

	/**
	 * An empty key means default. The SDKConfig under the key is bound on first use, and the
	 * instance is reused afterwards.
	 */
	public static SDKUtil getInstance(String key) {
		if (BasicUtil.isEmpty(key)) {
			key = "default";
		}
		SDKUtil util = instances.get(key);
		if (null == util) {
			util = new SDKUtil();
			SDKConfig config = SDKConfig.getInstance(key);
			util.config = config;
			instances.put(key, util);
		}
		return util;
	}

	/**
	 * sort must not be null because its code is read. The result is an empty set, not null, when
	 * the reply has no data.
	 */
	public DataSet getWXConfigs(String user, SDKConfig.AGENT_CONFIG_SORT sort) {
		DataSet set = null;
		String url = HttpUtil.mergePath(config.HOST, SDKConfig.SERVER_URL_WX_CONFIG_LIST);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("user", user);
		params.put("sort", sort.getCode());
		params.put("app", config.APP_KEY);
		sign(params, config.APP_SECRET);
		String txt = HttpUtil.get(url, "UTF-8", params).getText();
		DataRow row = DataRow.parseJson(txt);
		if (null != row) {
			set = row.getSet("data");
		}
		if (null == set) {
			set = new DataSet();
		}
		return set;
	}

	/**
	 * Returns null when the reply is not JSON or has no data member.
	 */
	public DataRow getWXConfig(String code) {
		DataRow result = null;
		String url = HttpUtil.mergePath(config.HOST, SDKConfig.SERVER_URL_WX_CONFIG_INFO);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("code", code);
		params.put("app", config.APP_KEY);
		sign(params, config.APP_SECRET);
		String txt = HttpUtil.get(url, "UTF-8", params).getText();
		DataRow row = DataRow.parseJson(txt);
		if (null != row) {
			result = row.getRow("data");
		}
		return result;
	}

	public DataRow getExtConfig(String code) {
		DataRow result = null;
		String url = HttpUtil.mergePath(config.HOST, SDKConfig.SERVER_URL_EXT_CONFIG_INFO);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("code", code);
		params.put("app", config.APP_KEY);
		sign(params, config.APP_SECRET);
		String txt = HttpUtil.get(url, "UTF-8", params).getText();
		DataRow row = DataRow.parseJson(txt);
		if (null != row) {
			result = row.getRow("data");
		}
		return result;
	}

	/**
	 * Returns normally only when the reply's result is true. A false or missing result throws with
	 * the server's message, and a reply that is not JSON throws a fixed submit-failed message.
	 */
	public void saveWXConfig(String user, SDKConfig.AGENT_CONFIG_SORT sort, String id, String nm, String appid,
							 String appSecret, String mch, String apiSecret, String keyFile, String keyFilePwd) throws Exception {
		String url = HttpUtil.mergePath(config.HOST, SDKConfig.SERVER_URL_WX_CONFIG_SET);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("sort", sort.getCode());
		params.put("app", config.APP_KEY);
		params.put("user", user);
		params.put("id", id);
		params.put("nm", nm);
		params.put("appid", appid);
		params.put("appSecret", appSecret);
		params.put("mch", mch);
		params.put("apiSecret", apiSecret);
		params.put("keyFile", keyFile);
		params.put("keyFilePwd", keyFilePwd);
		sign(params, config.APP_SECRET);
		String txt = HttpUtil.post(url, "UTF-8", params).getText();
		DataRow row = DataRow.parseJson(txt);
		if (null != row) {
			if (!row.getBoolean("result", false)) {
				throw new Exception(row.getString("message"));
			}
		} else {
			throw new Exception("提交失败");
		}
	}

	/**
	 * Returns null without sending a request when the input is empty. Also returns null when the
	 * reply is not JSON or its result is not true; otherwise returns the data string of the reply.
	 */
	public String createShortUri(String u) {
		log.warn("[create short uri][src:{}]", u);
		if (BasicUtil.isEmpty(u)) {
			return null;
		}
		Map<String, Object> params = new HashMap<>();
		params.put("app", config.APP_KEY);
		params.put("u", u);
		sign(params, config.APP_SECRET);
		String url = HttpUtil.mergePath(config.HOST, SDKConfig.SERVER_URL_REG_SHORT_URL);
		String txt = HttpUtil.get(url, "UTF-8", params).getText();
		DataRow row = DataRow.parseJson(txt);
		if (null == row) {
			log.warn("[create short uri][src:{}][result:fail]", u);
			return null;
		} else {
			if (!row.getBoolean("result", false)) {
				log.warn("[create short uri][src:{}][result:fail][msg:{}]", u, row.getString("message"));
				return null;
			}
		}
		url = row.getString("data");
		log.warn("[create short uri][src:{}][result:{}]", u, url);
		return url;
	}

	public String ipLocation(String ip) {
		String loc = "";
		String url = config.IP_LOCATION_HOST + "/8aQDcjqpAAV3otqbppnN2DJv/api.php?query=" + ip + "&resource_id=6006";
		String txt = HttpUtil.get(url).getText();
		DataRow row = DataRow.parseJson(txt);
		// Returns an empty string when the reply is not JSON or its data set is missing or empty.
		DataSet locs = null == row ? null : row.getSet("data");
		if (null != locs && locs.size() > 0) {
			loc = locs.getString("location", "");
		}
		return loc;
	}

	/**
	 * 调用api接口
	 * @param url URL
	 * @return DataRow
	 */
	public DataRow api(SDKConfig.URL url) {
		return  api(url, null);
	}

	/**
	 * 调用api接口
	 * @param url URL
	 * @param params 请求参数
	 * @return DataRow
	 */
	public DataRow api(SDKConfig.URL url, Map<String, Object> params) {
		// The enum code is joined to HOST; for example, SMS becomes HOST followed by
		// /js/ser/sms/send.
		return api(this.config, HttpUtil.mergePath(config.HOST,url.getCode()),params);
	}

	/**
	 * 调用api接口
	 * @param url URL
	 * @param params 请求参数
	 * @return DataRow
	 */
	public DataRow api(String url, Map<String, Object> params) {
		return api(this.config,url, params);
	}

	/**
	 * Static, so it can be used with any configuration. A null params is replaced by a new map;
	 * otherwise the caller's own map receives the app key and is passed to sign.
	 */
	public static DataRow api(SDKConfig config, String url, Map<String, Object> params) {
		DataRow row = null;
		if(null == params){
			params = new HashMap<>();
		}
		// Logged before the app key is added, so the logged data shows only the caller's
		// parameters.
		log.warn("[api request][app:"+config.APP_KEY+"][url:"+url+"][data:"+BeanUtil.map2json(params)+"]");
		params.put("app", config.APP_KEY);
		sign(params, config.APP_SECRET);
		// Only exceptions from the request and from parsing are turned into a row with result
		// false and a fixed message; anything thrown by sign reaches the caller.
		try {
			String json = HttpUtil.post(url, "UTF-8", params).getText();
			log.warn("[api request][app:"+config.APP_KEY+"][url:"+url+"][json:"+json+"]");
			row = DataRow.parseJson(json);
		}catch (Exception e){
			e.printStackTrace();
			row = new DataRow();
			row.put("result", false);
			row.put("message", "API调用失败，请查看后台日志");
		}
		return row;
	}
}
