/*
 * Holds per-key SDK settings loaded from the alnoro-sdk.xml configuration into a shared table,
 * along with the server endpoint paths and two code tables used when calling the server. Loading
 * runs once when the class is initialised. setConfigDir reloads and also parses the file found in
 * the given directory, and getInstance looks a key up in the table.
 */
package cn.alnoro.sdk.util;

import java.io.File;
import java.util.Hashtable;

import org.anyline.util.AnylineConfig;
import org.anyline.util.BasicUtil;

public class SDKConfig extends AnylineConfig {

	/**
	 * Each constant's code is an endpoint path that SDKUtil.api joins to HOST; its name is a
	 * readable label.
	 */
	public enum URL {
		SMS {
			@Override
			public String getCode() {
				return "/js/ser/sms/send";
			}

			@Override
			public String getName() {
				return "发送短信";
			}
		},
		MAIL {
			@Override
			public String getCode() {
				return "/js/ser/mail/send";
			}

			@Override
			public String getName() {
				return "发送邮件";
			}
		};

		/**
		 * 名称
		 * @return
		 */
		public abstract String getName();

		/**
		 *编号
		 * @return
		 */
		public abstract String getCode();
	}
	/**
	 * load reads this name, so a change takes effect only on the next init or setConfigDir.
	 */
	public static String CONFIG_NAME = "alnoro-sdk.xml";

	/**
	 * The code is the value sent as the sort parameter when agent configurations are listed or
	 * saved.
	 */
	public enum AGENT_CONFIG_SORT {
		ALP {
			@Override
			public String getName() {
				return "支付宝";
			}

			@Override
			public String getCode() {
				return "1";
			}
		},
		WX_MP {
			@Override
			public String getName() {
				return "微信公众平台";
			}

			@Override
			public String getCode() {
				return "2";
			}
		},
		WX_OPEN {
			@Override
			public String getName() {
				return "微信开放平台";
			}

			@Override
			public String getCode() {
				return "3";
			}
		}, QQ_MP {
			@Override
			public String getName() {
				return "QQ公众平台";
			}

			@Override
			public String getCode() {
				return "4";
			}
		}, QQ_OPEN {
			@Override
			public String getName() {
				return "QQ开放平台";
			}

			@Override
			public String getCode() {
				return "5";
			}
		};

		/**
		 * 名称
		 * @return
		 */
		public abstract String getName();

		/**
		 *编号
		 * @return
		 */
		public abstract String getCode();
	}

	/* ********************************************************************************************************** */

	/**
	 * APP列表
	 */
	public static String SERVER_URL_APP_LIST = "/js/ser/app/l";
	/**
	 * APP详情
	 */
	public static String SERVER_URL_APP_INFO = "/js/ser/app/v";
	/**
	 * 微信公众号参数列表
	 */
	public static String SERVER_URL_WX_CONFIG_LIST = "/js/ser/wx/cfg/l";
	/**
	 * 微信公众号参数详情
	 */
	public static String SERVER_URL_WX_CONFIG_INFO = "/js/ser/wx/cfg/v";
	/**
	 * 扩展配置参数详情
	 */
	public static String SERVER_URL_EXT_CONFIG_INFO = "/js/ser/ecfg/v";
	/**
	 * 保存微信公众号参数
	 */
	public static String SERVER_URL_WX_CONFIG_SET = "/js/ser/wx/cfg/set";
	/**
	 * 生成短URL
	 */
	public static String SERVER_URL_REG_SHORT_URL = "/js/ser/uri/reg";

	/* ********************************************************************************************************** */
	private static Hashtable<String, AnylineConfig> instances = new Hashtable<String, AnylineConfig>();
	/**
	 * 配置文件目录
	 */
	private static File configDir = null;
	public static void parse(String content) {
		parse(SDKConfig.class, content, instances, compatibles);
	}
	static {
		init();
		debug();
	}
	public static void init() {
		load();
	}

	/**
	 * The file in this directory is parsed after the default load, into the same table.
	 */
	public static void setConfigDir(File dir) {
		configDir = dir;
		init();
	}

	private static void debug() {
	}

	public static SDKConfig getInstance() {
		return getInstance("default");
	}

	public static SDKConfig getInstance(String key) {
		if (BasicUtil.isEmpty(key)) {
			key = "default";
		}
		// Returns null when no configuration was loaded for the key.
		return (SDKConfig) instances.get(key);
	}

	/**
	 * Synchronized so that loads started from the static initializer, init and setConfigDir do not
	 * interleave while they fill the shared table.
	 */
	private synchronized static void load() {
		load(instances, SDKConfig.class, CONFIG_NAME);
		if (null != configDir) {
			parse(SDKConfig.class, new File(configDir, CONFIG_NAME), instances);
		}
		lastLoadTime = System.currentTimeMillis();
	}

	/* ********************************************************************************************************** */

	public String APP_KEY;
	public String APP_SECRET;
	public String APP_SECRET_TOKEN;
	/**
	 * HOST and IP_LOCATION_HOST start with default values; the other fields start as null.
	 */
	public String HOST = "http://api.vendor.example";
	public String IP_LOCATION_HOST = "https://sp0.baidu.com";

}
