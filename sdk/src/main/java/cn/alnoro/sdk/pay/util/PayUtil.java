/*
 * Client for the payment service, with one PayUtil cached per config key and bound to that key's
 * PayConfig and SDKUtil. pre checks an order, fills in notify and merchant defaults, and posts it
 * to the pre-pay path to get a prepay id. call turns that id into a signed client URL. sendRedpack
 * and withdraw post to their own server paths and throw the server's message when the result flag
 * is not true. Every server request goes through api, which adds the version field and joins the
 * path to SERVER_API_HOST.
 */
package cn.alnoro.sdk.pay.util;

import cn.alnoro.sdk.api.util.AlnoroUtil;
import cn.alnoro.sdk.pay.entity.PayOrder;
import cn.alnoro.sdk.pay.util.PayConfig.URL;
import cn.alnoro.sdk.sso.util.SSOConfig;
import cn.alnoro.sdk.util.SDKUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.anyline.entity.DataRow;
import org.anyline.net.HttpUtil;
import org.anyline.util.BasicUtil;
import org.anyline.util.BeanUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PayUtil extends AlnoroUtil{
	private static Logger log = LoggerFactory.getLogger(PayUtil.class);
	private PayConfig config = null;
	private SDKUtil sdk = null;
	public PayConfig getConfig(){return config;}
	private static Hashtable<String, PayUtil> instances = new Hashtable<String, PayUtil>();
	public static PayUtil getInstance(){
		return getInstance("default");
	}
	/**
	 * Needs a PayConfig registered under the key, because its SDK_CONFIG_KEY is read right away.
	 * The instance is built on the first request for a key, and later requests reuse the cached
	 * one.
	 */
	public static PayUtil getInstance(String key){
		if(BasicUtil.isEmpty(key)){
			key = "default";
		}
		PayUtil util = instances.get(key);
		if(null == util ){
			util = new PayUtil();
			PayConfig config = PayConfig.getInstance(key);
			util.config = config;
			util.sdk = SDKUtil.getInstance(config.SDK_CONFIG_KEY);
			instances.put(key, util);
		}
		return util;
	}
	
	/**
	 * sign runs before mergeParam, so whatever it puts into params also lands in the query string.
	 * The result is CLIENT_API_HOST plus /wap/hm/pay/call/req plus the mch, preid and signing
	 * parameters.
	 */
	public String call(String preid) throws Exception{
		if(BasicUtil.isEmpty(preid)){
			throw new Exception("未获取支付订单号");
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("mch", config.MCH_ID);
        params.put("preid", preid);
        sign(params, config.API_SECRET);
        String url = HttpUtil.mergePath(config.CLIENT_API_HOST, URL.CLIENT_URL_PAY_CALL.getCode());
        url = HttpUtil.mergeParam(url, params);
        return url;
	}
	
	/**
	 * Any exception thrown by pre propagates, and no URL is built.
	 */
	public String call(PayOrder order) throws Exception{
		String preid = pre(order);
		return call(preid);
	}
	
	
	/**
	 * 预支付 
	 * @param order 订单
	 * @return preid 预支付订单号
	 * @throws Exception
	 * String preid = pre(order);
	 */
	public String pre(PayOrder order) throws Exception{
		String preid = null;
		if(null == order){
			throw new Exception("参数异常");
		}
		// Defaults are filled in before the checks and written into the caller's order. The notify
		// check below fails only when both the order and NOTIFY_URL are empty.
		if(BasicUtil.isEmpty(order.getNotify())){
			order.setNotify(config.NOTIFY_URL);
		}
		if(BasicUtil.isEmpty(order.getMch())){
			order.setMch(config.MCH_ID);
		}
		if(BasicUtil.isEmpty(order.getOrder())){
			throw new Exception("未设置订单号");
		}
		// Zero or negative prices are rejected.
		if(order.getPrice() <= 0){
			throw new Exception("未设置支付金额");
		}
		if(BasicUtil.isEmpty(order.getCallback())){
			throw new Exception("未设置返回地址");
		}
		if(BasicUtil.isEmpty(order.getNotify())){
			throw new Exception("未设置回调地址");
		}
		// Every bean property of the order is sent as a request parameter.
		Map<String, Object> params = BeanUtil.object2map(order);
		DataRow row = api(URL.SERVER_URL_PAY_PRE, params);
		if(null == row){
			throw new Exception("预支付请求异常");
		}
		// The prepay id comes from the response's data field; this method does not read the result
		// flag.
		preid = row.getString("data");
		return preid;
	}
	
	/**
	 * 发送红包
	 * @param fiSrc 来源微信商户号, 
	 * @param cfg  如果是四方支持配置微信参数 appid|mchid|mchkey|certz64Str这四项与|分隔 如果没有使用账户默认
	 * @param sender 发送者, 
	 * @param openid 收件人, 
	 * @param price 金额(0.01=1), 
	 * @param activity 活动名, 
	 * @param wish 祝福语
	 * @param remark 备注信息,
	 * @return
	 * @throws Exception
	 */
	public String sendRedpack(int fiSrc, String cfg, String sender, String openid, int price, String activity, String wish, String remark) throws Exception{
		
		// Only mch comes from config; every argument, including cfg, is passed through unchanged.
		Map<String, Object> params = new HashMap<String, Object>();
		// 普通支付参数
		params.put("mch", config.MCH_ID);
        params.put("price", price);
		// 红包发放参数
        params.put("fi", fiSrc);
        params.put("openid", openid);
        params.put("sender", sender);
        params.put("att", activity);
        params.put("wish", wish);
        params.put("remark", remark);
        params.put("cfg", cfg);

		DataRow row = api(URL.SERVER_URL_REDPACK_SEND, params);
		if(null == row){
			throw new Exception("提交失败");
		}
		// A missing result field defaults to false, so it counts as a failure, and the server's
		// message becomes the exception text.
		if(!row.getBoolean("result", false)){
			throw new Exception(row.getString("message"));
		}
		return row.getString("data");
	}
	
	/**
	 * 提现
	 * @param openid 收件人, 
	 * @param price 金额(0.01=1), 
	 * @param remark 备注信息, 
	 * @return
	 * @throws Exception
	 */
	public String withdraw(String openid, int price, String remark) throws Exception{
		
		// Same request and response handling as sendRedpack, but against the transfer path.
		Map<String, Object> params = new HashMap<String, Object>();
		// 普通支付参数
		params.put("mch", config.MCH_ID);
        params.put("price", price);
		// 提现参数
        params.put("openid", openid);
        params.put("remark", remark);

		DataRow row = api(URL.SERVER_URL_TRANSFER, params);
		if(null == row){
			throw new Exception("提交失败");
		}
		if(!row.getBoolean("result", false)){
			throw new Exception(row.getString("message"));
		}
		return row.getString("data");
	}
	
	/**
	 * A null params becomes an empty map. The version entry then overwrites any caller-supplied
	 * "version". A null return from sdk.api is treated by the callers as a failed request.
	 */
	private DataRow api(URL url, Map<String, Object> params){
		if(null == params){
			params = new HashMap<String, Object>();
		}
		params.put("version", SSOConfig.VERSION);
		return sdk.api(HttpUtil.mergePath(config.SERVER_API_HOST, url.getCode()), params);
	}
	private DataRow api(URL url){
		return api(url, null);
	}
}
