/*
 * Signs parameter maps with an MD5 digest that includes a shared secret, and checks incoming
 * signatures. sign makes sure a nonce is present, hashes the serialized map with the secret
 * appended, and can store the upper-case digest under "sign". verifySign removes that entry and
 * recomputes the digest through sign. It accepts only when the two digests match and the nonce has
 * not been accepted before in this JVM.
 */
package cn.alnoro.sdk.api.util;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.anyline.util.BasicUtil;
import org.anyline.util.BeanUtil;
import org.anyline.util.CodeUtil;
import org.anyline.util.ConfigTable;
import org.anyline.util.encrypt.MD5Util;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 接口参数签名与签名验证
 *
 */
public class AlnoroUtil {
	private static Logger log = LoggerFactory.getLogger(AlnoroUtil.class);
	//已验证通过的nonce,重复的请求不再通过
	private static Set<String> nonces = Collections.synchronizedSet(new HashSet<String>());
	public static void main(String[] args) {
		System.out.println(CodeUtil.urlEncode("中"));
		System.out.println(CodeUtil.escape("中"));
	}
	
	/**
	 * 接口数据签名
	 * @param params 提交的参数
	 * @param secret 密要key
	 * @param insert 是否把sign写入params
	 * @return sign字段
	 */
	public static String sign(Map<String, Object> params, String secret, boolean insert) {
		String result = null;
		if (null != params && null != secret) {
			//生成随机字符串
			if (BasicUtil.isEmpty(params.get("nonce"))) {
				// A 20-character random nonce is added before hashing, so it becomes part of the
				// signed content; the caller's map is modified.
				params.put("nonce", BasicUtil.getRandomString(20));
			}
			
			// The digest covers BeanUtil.map2string of the map followed by "&secret=" and the
			// secret, so signer and verifier must hold the same entries.
			result = MD5Util.sign(BeanUtil.map2string(params) + "&secret=" + secret).toUpperCase();
			if (insert) {
				params.put("sign", result);
			}
		}
		return result;
	}
	/**
	 * Inserts the digest into params under "sign".
	 */
	public static String sign(Map<String, Object> params, String secret) {
		return sign(params, secret, true);
	}
	
	/**
	 * 接口数据签名验证
	 * @param params 提交的参数,必须包含sign字段
	 * @param secret 密要key
	 * @return 是否通过
	 */
	public static boolean verifySign(Map<String, Object> params, String secret) {
		if (null == params) {
			return false;
		}
		boolean result = false;
		String sign = (String)params.get("sign");
		if (BasicUtil.isEmpty(sign)) {
			return false;
		}
		
		//nonce应该保存起来判断是否重复
		if (BasicUtil.isEmpty(params.get("nonce"))) {
			return false;
		}
		
		// Removed so the recomputed digest covers the same entries as at signing time; the
		// caller's map loses its sign entry.
		params.remove("sign");
		
		// This overload writes the recomputed digest back into params under "sign".
		String chkSign = sign(params, secret);
		result = sign.equals(chkSign);
		if (ConfigTable.isDebug() && log.isWarnEnabled()) {
			log.warn("[验证签名][sign:{}][chk sign:{}][result:{}]", sign, chkSign, result);
		}
		// Set.add returns false for a nonce already seen, so a replayed request fails; a nonce is
		// recorded only after its digest matched.
		if (null != sign && result && nonces.add(params.get("nonce").toString())) {
			return true;
		}
		return false;
	}
}
