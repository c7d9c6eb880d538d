package cn.alnoro.sdk.api.util;

import java.util.Map;

import org.anyline.util.BasicUtil;
import org.anyline.util.BeanUtil;
import org.anyline.util.ConfigTable;
import org.anyline.util.MD5Util;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlnoroUtil {
	private static Logger log = LoggerFactory.getLogger(AlnoroUtil.class);
	public static String sign(Map<String, Object> params, String secret, boolean insert){
		if(null == params || null == secret){
			return null;
		}
		if(BasicUtil.isEmpty(params.get("nonce"))){
			params.put("nonce", BasicUtil.getRandomString(20));
		}
		String sign = MD5Util.sign(BeanUtil.map2string(params)+"&secret="+secret).toUpperCase();
		if(insert){
			params.put("sign", sign);
		}
        return sign;
    }
	
	public static String sign(Map<String, Object> params, String secret){
		return sign(params, secret, true);
	}
	public static boolean verifySign(Map<String, Object> params, String secret){
		if(null == params){
			return false;
		}
		boolean result = false;
		String sign = (String)params.get("sign");
		if(BasicUtil.isEmpty(sign)){
			//未提交签名
			return false;
		}
		if(BasicUtil.isEmpty(params.get("nonce"))){
			//未提交随机数
			return false;
		}

		params.remove("sign");
		String chkSign =sign(params, secret);
        result = sign.equals(chkSign);
        if(ConfigTable.isDebug() && log.isWarnEnabled()){
        	log.warn("[验证签名][sign:{}][chk sign:{}][result:{}]",sign, chkSign,result);
        }
        if (null != sign && result) {	//签名相同
			return true;
		}
		return false;
	}
}
