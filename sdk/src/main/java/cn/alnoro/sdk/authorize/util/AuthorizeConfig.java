/*
 * Holds authorization settings read from alnoro-authorize.xml, one instance per key, in a static
 * table that is filled when the class is loaded. The settings name the local role, permission and
 * permission-data tables with their key columns, the SDK configuration key and the cache lifetime.
 * URL lists the remote service paths that AuthorizeUtil appends to the SDK host.
 */
package cn.alnoro.sdk.authorize.util;

import java.io.File;
import java.util.Hashtable;

import org.anyline.util.AnylineConfig;
import org.anyline.util.BasicUtil;

public class AuthorizeConfig extends AnylineConfig {
	/**
	 * Maps config keys to parsed instances; getInstance turns an empty key into "default" and
	 * returns null for a key that was never loaded.
	 */
	private static Hashtable<String,AnylineConfig> instances = new Hashtable<String,AnylineConfig>(); 
	private static File configDir;
	public String  HOST = "";
	public static String CONFIG_NAME = "alnoro-authorize.xml";
	public static enum URL{
		SERVER_URL_USER_PERMISSION_LIST			() {			//用户 权限列表
			public String getCode() {return "/js/ser/auth/pms/l";} public String getName() {return "用户权限列表";}
		},
		SERVER_URL_USER_PERMISSION_DATA_LIST	() {			//用户 权限数据列表
			public String getCode() {return "/js/ser/auth/pms/pd/l";} public String getName() {return "用户权限数据列表";}
		},
		SERVER_URL_DATA_AUTHORITY_REPORTING		() {			//数据权限上报
			public String getCode() {return "/js/ser/auth/pms/pd/set";} public String getName() {return "数据权限上报";}
		},
		SERVER_URL_USERS_WITH_EXISTING_ROLE		() {		//角色已经授权的用户列表
			public String getCode() {return "/js/ser/auth/pms/rl/rul";} public String getName() {return "角色已经授权的用户列表";}
		},
		SERVER_URL_SITE_SETTINGS_ADMIN				() {				//定义用户权限
			public String getCode() {return "/js/ser/auth/pms/rl/s";} public String getName() {return "定义用户权限";}
		},
		SERVER_URL_USER_PERMISSION_DEFINITION		() {		//定义用户权限-批量
			public String getCode() {return "/js/ser/auth/pms/rl/js";} public String getName() {return "定义用户权限-批量";}
		},
		SERVER_URL_USER_ROLE_LIST						() {		//用户 角色列表
			public String getCode() {return "/js/ser/auth/pms/rl/l";} public String getName() {return "用户 角色列表";}
		}
		;
		public abstract String getName();
		public abstract String getCode();
	}
	public String USER_PERMISSION_TABLE = "";
	public String USER_ROLE_TABLE = "";
	public String USER_PERMISSION_DATA_TABLE = "";
	public String USER_FOREIGN_KEY = "USER_ID";
	/**
	 * Column compared with each role code in AuthorizeUtil.check; PERMISSION_FOREIGN_KEY and
	 * DATA_FOREIGN_KEY play the same part for permissions and data rows.
	 */
	public String ROLE_FOREIGN_KEY = "CODE";  
	public String PERMISSION_FOREIGN_KEY = "CODE";
	public String DATA_FOREIGN_KEY = "CODE";

	//使用那个sdk配置,不填写默认default
	public String SDK_CONFIG_KEY = "default";
	/**
	 * Stored as text and read with Long.parseLong in AuthorizeUtil.check, so it must hold a whole
	 * number of milliseconds.
	 */
	public String CACHE_EXPIRE = "300000";	//缓存过期时间(毫秒)

	
	
	static{
		// Runs when the class is loaded, so instances are filled before the first getInstance
		// call.
		init();
		debug();
	}
	public static void parse(String content){
		parse(AuthorizeConfig.class, content, instances, compatibles);
	}
	public static void init(){
		load();
	}
	/**
	 * Reloads everything, so the file in this directory is parsed after the classpath load.
	 */
	public static void setConfigDir(File dir){
		configDir = dir;
		init();
	}
	public static AuthorizeConfig getInstance(){
		return getInstance("default");
	}
	public static AuthorizeConfig getInstance(String key){
		if(BasicUtil.isEmpty(key)){key = "default";}
		return (AuthorizeConfig)instances.get(key);
	}
	private static synchronized void load(){
		load(instances, AuthorizeConfig.class, CONFIG_NAME, new String[]{});
		if(null != configDir){
			// Parsed after the default load, so values from this file are applied last.
			parse(AuthorizeConfig.class, new File(configDir, CONFIG_NAME), instances);
		}
		lastLoadTime = System.currentTimeMillis();
	}
	private static void debug(){
	}
	
}
