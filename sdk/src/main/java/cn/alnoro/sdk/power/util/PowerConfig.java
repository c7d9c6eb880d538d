/*
 * Holds the power-module settings for each configuration key, along with the fixed list of server
 * endpoints that the power client calls. Loading fills the shared static instances table from the
 * classpath file named by CONFIG_NAME. If a directory was set, it then also parses that
 * directory's copy of the file. The static block runs this load once, when the class is first
 * used. Callers fetch a loaded instance by key, and an empty key means "default".
 */
package cn.alnoro.sdk.power.util;

import java.io.File;
import java.util.Hashtable;

import org.anyline.util.AnylineConfig;
import org.anyline.util.BasicUtil;

public class PowerConfig extends AnylineConfig {
	/**
	 * Loaded configurations keyed by configuration key. load() fills this table and getInstance
	 * reads it, so a key that no file defines yields null.
	 */
	private static Hashtable<String, AnylineConfig> instances = new Hashtable<>();
	private static File configDir;
	public String HOST = "";
	/**
	 * Each constant gives a path relative to a host through getCode and a readable label through
	 * getName. PowerUtil joins the code with the SDK configuration's HOST, not with the HOST field
	 * of this class.
	 */
	public static enum URL{
		SERVER_URL_USER_POWER_LIST{public String getCode(){return "/js/ser/pms/pw/l";} public String getName(){return "用户权限列表";}},

		SERVER_URL_USER_POWER_LIST_DOWNWARD{public String getCode(){return "/js/ser/pms/pw/ld";} public String getName(){return "用户权限列表";}},
		SERVER_URL_USER_POWER_STURCT{public String getCode(){return "/js/ser/pms/pw/s";} public String getName(){return "用户权限结构";}},
		SERVER_URL_ORG_STRUCTURE_PERMISSION{public String getCode(){return "/js/ser/pms/pw/org";} public String getName(){return "组织架构权限";}},
		SERVER_URL_USER_POWER_DATA_LIST{public String getCode(){return "/js/ser/pms/pd/l";}public String getName(){return "用户权限数据列表";}},
		SERVER_URL_DATA_AUTHORITY_REPORTING{public String getCode(){return "/js/ser/pms/pd/set";}public String getName(){return "数据权限上报";}},
		SERVER_URL_USERS_WITH_EXISTING_ROLE{public String getCode(){return "/js/ser/pms/rl/rul";}public String getName(){return "角色已经授权的用户列表";}},
		SERVER_URL_SITE_SETTINGS_ADMIN{public String getCode(){return "/js/ser/pms/rl/s";}public String getName(){return "定义用户权限";}},
		SERVER_URL_USER_POWER_DEFINITION{public String getCode(){return "/js/ser/pms/rl/js";}public String getName(){return "定义用户权限-批量";}},
		SERVER_URL_USER_ROLE_LIST{public String getCode(){return "/js/ser/pms/rl/l";}public String getName(){return "用户 角色列表";}},
		;
		public abstract String getName();
		public abstract String getCode();
	}
	public static String CONFIG_NAME = "alnoro-power.xml";

	///////////////////////////////////////用户权限///////////////////////////////////////////////////
	//用户权限表 
	public String USER_POWER_TABLE = "";
	//用户角色表
	public String USER_ROLE_TABLE = "";
	//用户数据权限表
	public String USER_POWER_DATA_TABLE = "";
	//与业务关联的外键 例如 USER_ID
	public String USER_FOREIGN_KEY = "USER_ID";
	//与业务关联的外键 例如 ROLE_CODE
	public String ROLE_FOREIGN_KEY = "CODE";
	//与业务关联的外键 例如 POWER_CODE
	public String POWER_FOREIGN_KEY = "CODE";
	//与业务关联的外键 例如 POWER_DATA_CODE
	public String DATA_FOREIGN_KEY = "CODE";
	/**
	 * Key of the SDKUtil configuration that PowerUtil uses to send this module's requests.
	 */
	public String SDK_CONFIG_KEY = "default";
	static{
		init();
		debug();
	}
	public static void parse(String content) {
		parse(PowerConfig.class, content, instances, compatibles);
	}
	public static void init() {
		load();
	}
	/**
	 * Setting a directory triggers an immediate reload, so the directory's file is parsed after
	 * the classpath one.
	 */
	public static void setConfigDir(File dir) {
		configDir = dir;
		init();
	}
	public static PowerConfig getInstance() {
		return getInstance("default");
	}
	
	/**
	 * Returns null when no configuration was loaded under the key.
	 */
	public static PowerConfig getInstance(String key) {
		if(BasicUtil.isEmpty(key)) {
			key = "default";
		}
		return (PowerConfig)instances.get(key);
	}
	/**
	 * Synchronized so that concurrent reloads don't interleave their writes to the instances
	 * table. The directory file is parsed second, so for the same key it is applied last.
	 */
	private synchronized static void load() {
		AnylineConfig.load(instances, PowerConfig.class, CONFIG_NAME, new String[0]);
		if(null != configDir) {
			parse(PowerConfig.class, new File(configDir, CONFIG_NAME), instances);
		}
		lastLoadTime = System.currentTimeMillis();
	}
	private static void debug() {
	}
	
}
