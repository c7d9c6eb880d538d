/*
 * Holds payment-service settings, one PayConfig per key in a static table, read from an XML file
 * named alnoro-pay.xml. Class initialization runs init, which scans the config directory for xml
 * files and parses each matching one into the table. If no directory has been set, it scans
 * WEB-INF/classes under the web root. setConfigDir replaces the directory and reloads, and
 * parse(String) adds instances from given content. getInstance maps an empty key to "default" and
 * returns null for an unregistered key.
 */
package cn.alnoro.sdk.pay.util;

import java.io.File;
import java.util.Hashtable;
import java.util.List;

import org.anyline.util.AnylineConfig;
import org.anyline.util.BasicUtil;
import org.anyline.util.ConfigTable;
import org.anyline.util.FileUtil;

public class PayConfig extends AnylineConfig{
	
	/**
	 * Each constant gives a relative path (getCode) that PayUtil joins to a configured host, plus
	 * a short label (getName).
	 */
	public static enum URL{
		SERVER_URL_PAY_PRE{
			public String getCode(){return "/js/ser/pay/call/pre";}
			public String getName(){return "调用预支付生成prepayid";}
		},
		CLIENT_URL_PAY_CALL{
			public String getCode(){return "/wap/hm/pay/call/req";}
			public String getName(){return "调用支付";}
		},
		SERVER_URL_REDPACK_SEND{
			public String getCode(){return "/js/ser/pay/rpk/send";}
			public String getName(){return "红包发送";}
		},
		SERVER_URL_TRANSFER{
			public String getCode(){return "/js/ser/pay/tsf/exe";}
			public String getName(){return "转账";}
		},
		;
		public abstract String getCode();			
		public abstract String getName();			
	}
	//key 如果为空 使用default
	
	/****************************** 静态注册 ******************************/
	private static Hashtable<String,AnylineConfig> instances = new Hashtable<String,AnylineConfig>();
	/**
	 * Key that PayUtil passes to SDKUtil.getInstance to pick the SDK used for server calls.
	 */
	public String SDK_CONFIG_KEY = "";
	public String SERVER_API_HOST = "http://pay.vendor.example";
	public String CLIENT_API_HOST = "http://pay.vendor.example";
	public String MCH_ID = "";
	public String API_SECRET = "";
	public String DP_PUBLIC_KEY = "";
	public String APP_PRIVATE_KEY = "";
	public String NOTIFY_URL = "";
	public String CALLBACK_URL = "";
	
	
	private static File configDir ;
	public static void parse(String content){
		parse(PayConfig.class, content, instances, compatibles);
	}
	
	static{
		init();
		debug();
	}
	public static void init(){
		loadConfig();		
	}

	/**
	 * Loading happens at once on the new directory; entries already in the table are not removed
	 * here.
	 */
	public static void setConfigDir(File dir){
		configDir = dir;
		init();
	}
	public static PayConfig getInstance(){
		return getInstance("default");
	}
	public static PayConfig getInstance(String key){
		if(BasicUtil.isEmpty(key)){
			key = "default";
		}
		return (PayConfig)instances.get(key);
	}
	/**
	 * Any exception is logged and swallowed, so class loading goes on with whatever instances the
	 * table already holds.
	 */
	private synchronized static void loadConfig(){
		try{
			File dir = configDir;
			if(null == dir){
				dir = new File(ConfigTable.getWebRoot(), "WEB-INF/classes"); // tomcat/webapps/ROOT/WEB-INF/classes/
			}
			List<File> files = FileUtil.getAllChildrenFile(dir, new String[]{"xml"});
			for(File file:files){
				// Only an exact name match is parsed; other xml files under the directory are
				// ignored.
				if("alnoro-pay.xml".equals(file.getName())){
					parse(PayConfig.class, file, instances);
				}
			}
		}catch(Exception e){
			log.error("配置文件解析异常:"+e);
		}
	}

	private static void debug(){
		
	}
}
