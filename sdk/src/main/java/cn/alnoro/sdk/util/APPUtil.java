/*
 * Client for the app list and app detail endpoints, with one instance per configuration key cached
 * in a shared table. Each request puts the configured app key into the parameters, signs them with
 * the app secret, calls HOST plus the endpoint path and reads the data member of the JSON reply.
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class APPUtil extends AlnoroUtil {
	private static Logger log = LoggerFactory.getLogger(APPUtil.class);

	private SDKConfig config = null;
	private static Hashtable<String, APPUtil> instances = new Hashtable<String, APPUtil>();

	public SDKConfig getConfig() {
		return config;
	}

	public static APPUtil getInstance() {
		return getInstance("default");
	}

	/**
	 * An empty key falls back to default. The first call for a key binds the SDKConfig found under
	 * that key, and later calls reuse the same instance.
	 */
	public static APPUtil getInstance(String key) {
		if (BasicUtil.isEmpty(key)) {
			key = "default";
		}
		APPUtil util = instances.get(key);
		if (null == util) {
			util = new APPUtil();
			SDKConfig config = SDKConfig.getInstance(key);
			util.config = config;
			instances.put(key, util);
		}
		return util;
	}

	/**
	 * Always returns a set, which is empty when the reply is not JSON or has no data; info returns
	 * null in those cases instead.
	 */
	public DataSet list(String user) {
		DataSet set = null;
		String url = HttpUtil.mergePath(config.HOST, SDKConfig.SERVER_URL_APP_LIST);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("app", config.APP_KEY);
		params.put("usr", user);
		sign(params, config.APP_SECRET);
		String txt = HttpUtil.post(url, "UTF-8", params).getText();
		DataRow row = DataRow.parseJson(txt);
		if (null != row) {
			set = row.getSet("data");
		}
		if (null == set) {
			set = new DataSet();
		}
		return set;
	}

	public DataRow info(String key) {
		DataRow result = null;
		String url = HttpUtil.mergePath(config.HOST, SDKConfig.SERVER_URL_APP_INFO);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("app", config.APP_KEY);
		params.put("key", key);
		sign(params, config.APP_SECRET);
		String txt = HttpUtil.get(url, "UTF-8", params).getText();
		DataRow row = DataRow.parseJson(txt);
		if (null != row) {
			result = row.getRow("data");
		}
		return result;
	}
}
