/*
 * Central settings holder for a single sign-on client: it loads one or more named configurations
 * from the file named by CONFIG_NAME into a shared static table when the class is first
 * initialized, and callers fetch them by key through getInstance. Nested enums supply fixed codes
 * for authorization intents, external platforms, user flags, authorization results and endpoint
 * paths, and each constant overrides the abstract accessors declared at the end of its enum.
 * Instance fields hold the per-key settings, so two keyed entries can carry different hosts,
 * tables or callback addresses while sharing the same enum constants.
 */
package cn.alnoro.sdk.sso.util;

import java.util.Hashtable;

import org.anyline.util.AnylineConfig;
import org.anyline.util.BasicUtil;

/**
 * Extends AnylineConfig, so the loading and parsing routines and the compatibles and lastLoadTime
 * fields used below come from the base class.
 */
public class SSOConfig extends AnylineConfig {
	/**
	 * Shared by every SSOConfig access: load and parse fill it and getInstance reads it, keyed by
	 * the client key. Values are typed as the base config class, so getInstance casts them back.
	 */
	private static Hashtable<String,AnylineConfig> instances = new Hashtable<String,AnylineConfig>();
	/**
	 * Read by load during static initialization, so reassigning it afterwards only affects later
	 * explicit init() calls.
	 */
	public static String  CONFIG_NAME  = "alnoro-sso.xml";
	public static String  VERSION      = "1.0.0";
 
	/**
	 * Purpose of an authorization request; getCode returns a lowercase token, for example LOGIN
	 * gives "login". WX_OPENID and OPENID return the same display name, so only getCode tells them
	 * apart.
	 */
	public enum INTENT{
		WX_OPENID{
			public String getName(){
				return "获取openid";
			}
			public String getCode(){
				return "wxopenid";
			}
		},
		OPENID{
			public String getName(){
				return "获取openid";
			}
			public String getCode(){
				return "openid";
			}
		}, 
		BIND{
			public String getName(){
				return "绑定帐号";
			}
			public String getCode(){
				return "bind";
			}
		}, 
		LOGIN{
			public String getName(){
				return "登录";
			}
			public String getCode(){
				return "login";
			}
		};
		/**
		 * Every constant must implement both accessors; a new constant without them will not
		 * compile.
		 */
		public abstract String getName();
		public abstract String getCode();
	}
	/**
	 * External identity platforms; getColumn names the column that holds that platform's openid,
	 * formed as the upper-case code plus "_OPENID", e.g. QQ_MP has code "qq_mp" and column
	 * "QQ_MP_OPENID".
	 */
	public enum EXT_PLATFORM{
		WX_MP{
			public String getName(){
				return "微信公众平台";
			}
			public String getCode(){
				return "wx_mp";
			}
			public String getColumn(){
				return "WX_MP_OPENID";
			}
		},
		WX_OPEN{
			public String getName(){
				return "微信开放平台";
			}
			public String getCode(){
				return "wx_open";
			}
			public String getColumn(){
				return "WX_OPEN_OPENID";
			}
		},
		QQ_MP{
			public String getName(){
				return "QQ公众平台";
			}
			public String getCode(){
				return "qq_mp";
			}
			public String getColumn(){
				return "QQ_MP_OPENID";
			}
		},
		QQ_OPEN{
			public String getName(){
				return "QQ开放平台";
			}
			public String getCode(){
				return "qq_open";
			}
			public String getColumn(){
				return "QQ_OPEN_OPENID";
			}
		},
		ALP{
			public String getName(){
				return "支付宝";
			}
			public String getCode(){
				return "alp";
			}
			public String getColumn(){
				return "ALP_OPENID";
			}
		}
		;  
		public abstract String getName();
		public abstract String getColumn();
		public abstract String getCode();
	} 
	
	/**
	 * User classification whose codes are the strings "0" and "1", not ints, so compare them with
	 * equals against stored text values.
	 */
	public enum USER_FLAG{
		INNER{
			public String getName(){
				return "内部用户";
			}
			public String getCode(){
				return "0";
			}
		},EXTERNAL{
			public String getName(){
				return "外部用户";
			}
			public String getCode(){
				return "1";
			}
		};
		public abstract String getName();
		public abstract String getCode();
	}

	/**
	 * Result of an authorization attempt carrying two numbers: getCode identifies the reason,
	 * while getStatus is 1 only for SUCCESS and -1 for every other constant. NOT_USER_OPENID has a
	 * positive code of 2 yet status -1, so test getStatus, not the sign of getCode, to decide
	 * success.
	 */
	public enum AUTH_STATUS{
		SUCCESS{
			public String getTitle() {
				return "成功";
			}
			public int getCode(){
				return 1;
			}
			public int getStatus(){
				return 1;
			}
		}
		, NOT_USER_OPENID{ 
			//用户没有使用该应用
			public String getTitle() {
				return "用户未授权应用";
			}
			public int getCode(){
				return 2;
			}
			public int getStatus(){
				return -1;
			}
		}
		, LOCK{
			public String getTitle() {
				return "帐号锁定";
			}
			public int getCode(){
				return -11;
			}
			public int getStatus(){
				return -1;
			}
		}
		, USER_LIMIT{
			public String getTitle() {
				return "应用只允许授权用户登录";
			}
			public int getCode(){
				return -12;
			}
			public int getStatus(){
				return -1;
			}
		}
		, NOT_OPEN_EXTERNAL{
			public String getTitle() {
				return "不对外开放";
			}
			public int getCode(){
				return -13;
			}
			public int getStatus(){
				return -1;
			}
		}
		, CONFIG_ERROR{
			public String getTitle() {
				return "应用配置异常";
			}
			public int getCode(){
				return -50;
			}
			public int getStatus(){
				return -1;
			}
		}; 
		public abstract String getTitle();
		public abstract int getCode();
		public abstract int getStatus();
	}

	/**
	 * Relative endpoint paths returned by getCode. Three of them, the client change-password,
	 * safe-set and login paths, contain the literal placeholder ${client_type}, which a caller has
	 * to substitute before use; all other paths are fixed. Server paths sit under "/js/ser", and
	 * local paths under "/web/sso", except the callback and exit paths under "/sso/auth".
	 */
	public enum URL{
		SERVER_URL_CLIENT_CHANGE_PASSWORD{
			public String getCode(){
				return "/${client_type}/usr/pwd/set";
			}
			public String getName(){
				return "用户修改密码";
			}
		}, SERVER_URL_CLIENT_SAFE_SET{
			public String getCode(){
				return "/${client_type}/usr/sf/set";
			}
			public String getName(){
				return "安全设置";
			}
		}, SERVER_URL_CLIENT_USER_LOGIN{
			public String getCode(){
				return "/${client_type}/usr/auth/lg";
			}
			public String getName(){
				return "用户登录";
			}
		}, SERVER_URL_CLIENT_USER_EXIT{
			public String getCode(){
				// Unlike the three client paths above, the client exit path has a fixed "/js"
				// segment instead of the ${client_type} placeholder.
				return "/js/usr/auth/exit";
			}
			public String getName(){
				return "用户 退出";
			}
		}, SERVER_URL_SERVER_CHECK_LOGIN_TOKEN{
			public String getCode(){
				return "/js/ser/auth/login";
			}
			public String getName(){
				return "登录回调后服务器验证token";
			}
		}
		, SERVER_URL_SERVER_USER_EXIT{
			public String getCode(){
				return "/js/ser/auth/exit";
			}
			public String getName(){
				return "服务器后台用户 退出";
			}
		}
		, SERVER_URL_SERVER_REMOVE_OPENID{
			public String getCode(){
				return "/js/ser/auth/ro";
			}
			public String getName(){
				return "删除openid";
			}
		}
		, SERVER_URL_SERVER_GET_OPENID_BY_ACCOUNT{
			public String getCode(){
				return "/js/ser/auth/goa";
			}
			public String getName(){
				return "根据登录帐号获取openid(临时)";
			}
		}
		, SERVER_URL_SERVER_GET_OPENID_BY_CODE{
			public String getCode(){
				return "/js/ser/auth/goc";
			}
			public String getName(){
				return "根据用户编号获取openid)";
			}
		}
		, SERVER_URL_SERVER_RESET_PASSWORD{
			public String getCode(){
				return "/js/ser/pwd/set";
			}
			public String getName(){
				return "服务器后台重置用户密码";
			}
		}, SERVER_URL_SERVER_CHANGE_PASSWORD{
			public String getCode(){
				return "/js/ser/pwd/upt";
			}
			public String getName(){
				return "服务器后台修改用户密码";
			}
		}, SERVER_URL_SERVER_PERPOSE_TOKEN{
			public String getCode(){
				return "/js/ser/pps/stk";
			}
			public String getName(){
				return "用户安全设置前设置token";
			}
		}
		, SERVER_URL_SERVER_USER_REG{
			public String getCode(){
				return "/js/ser/usr/reg";
			}
			public String getName(){
				return "服务器后台注册用户";
			}
		}
		, SERVER_URL_SERVER_USER_DEL{
			public String getCode(){
				return "/js/ser/usr/del";
			}
			public String getName(){
				return "服务器后台删除用户";
			}
		}
		, SERVER_URL_SERVER_USER_INFO{
			public String getCode(){
				return "/js/ser/usr/info";
			}
			public String getName(){
				return "服务器后台获取用户信息";
			}
		}
		, SERVER_URL_SERVER_USER_LOCK{
			public String getCode(){
				return "/js/ser/usr/lck";
			}
			public String getName(){
				return "服务器后台锁定用户";
			}
		}
		, SERVER_URL_SERVER_USER_UNLOCK{
			public String getCode(){
				return "/js/ser/usr/ulck";
			}
			public String getName(){
				return "服务器后台解锁用户";
			}
		}
		, SERVER_URL_SERVER_USER_EXISTS{
			public String getCode(){
				return "/js/ser/usr/exts";
			}
			public String getName(){
				return "服务器后台用户是否存在";
			}
		}
		, SERVER_URL_SERVER_USER_SET_ACCOUNT{
			public String getCode(){
				return "/js/ser/usr/sact";
			}
			public String getName(){
				return "服务器后台设置用户登录名";
			}
		}
		, SERVER_URL_SERVER_USER_EXT_OPENID{
			public String getCode(){
				return "/js/ser/usr/geop";
			}
			public String getName(){
				return "服务器后台获取用户第三方openid";
			}
		}
		, SERVER_URL_SERVER_USER_WECHAT_APP_LOGIN{
			public String getCode(){
				return "/js/ser/auth/wx_app_login";
			}
			public String getName(){
				return "服务器后台微信小程序登录";
			}
		}
		, SERVER_URL_SERVER_AUTH_USER{
			public String getCode(){
				return "/js/ser/usr/auth";
			}
			public String getName(){
				return "服务器后台授权用户登录当前系统";
			}
		}
		, SERVER_URL_SERVER_UNAUTH_USER{
			public String getCode(){
				return "/js/ser/usr/uauth";
			}
			public String getName(){
				return "服务器后台取消授权用户登录当前系统";
			}
		}, CLIENT_URL_CALLBACK{
			public String getCode(){
				return "/sso/auth/cbk";
			}
			public String getName(){
				return "登录成功后回调";
			}
		}, LOCAL_URL_CHANGE_PASSWORD{
			public String getCode(){
				return "/web/sso/usr/pwd/set";
			}
			public String getName(){
				return "用户修改密码(client)";
			}
		}, LOCAL_URL_SAFE_SET{
			public String getCode(){
				return "/web/sso/usr/sf/set";
			}
			public String getName(){
				return "用户安全设置(client)";
			}
		}, LOCAL_URL_CHANGE_PASSWORD_CALLACK{
			public String getCode(){
				return "/web/sso/usr/pwd/cbk";
			}
			public String getName(){
				return "用户修改密码 回调";
			}
		}, LOCAL_URL_SAFE_SET_CALLACK{
			public String getCode(){
				return "/web/sso/usr/sf/cbk";
			}
			public String getName(){
				return "用户安全设置 回调";
			}
		}  
		, LOCAL_URL_EXIT{
			public String getCode(){
				return "/sso/auth/exit";
			}
			public String getName(){
				return "用户退出(client)";
			}
		}
		/**
		 * The semicolon ends the constant list; the abstract declarations below apply to every
		 * constant.
		 */
		;
		public abstract String getName();
		public abstract String getCode();
	}
	/************************************************************************ 配置 参数 **********************************************/
	//统一认证中心主机域名
	public  String CLIENT_API_HOST               = "http://sso.provider.example";
	//本地主机调用统一认证中心的域名  服务器到服务器的通信
	public  String SERVER_API_HOST               = "http://sso.provider.example";

	//在统一认证中心登录成功后回调地址
	public  String CALLBACK_SUCCESS_URL         = null;

	//在统一认证中心登录失败后回调地址
	public  String CALLBACK_FAIL_URL            = null; 
	public  String CALLBACK_FAIL_PAGE           = null; 

	//密码修改成功后重定向地址
	public  String CHANGE_PASSWORD_REDIRECT     = "/";
	//存入session中用户data row的key
	public  String USER_SESSION_KEY_DATA_ROW    = "USER_SESSION_KEY_DATA_ROW";
	//存入session中用户唯一标识的key(通过这个key可以判断SESSION中是否已登录)
	public  String USER_SESSION_KEY ;
	//对应本地系统用户实体包名(如有)
	public  String LOCAL_USER_ENTITY_CLASS;
	//对应本地系统用户表名
	public  String LOCAL_USER_TABLE             = null;
	//对应本地系统用户OPENID字段
	public  String LOCAL_USER_SSO_OPENID_KEY      = null;
	//从session或其他对象中取用户信息
	public  String LOCAL_USER_COLUM ;
	
	/**
	 * 对应配置文件中 <client key="" .../> 的key
	 */
	public  String SDK_CONFIG_KEY   = "default";

	public  String AJAX_OPTION = "";

	/**
	 * 采集用户信息范围<br/>
	 * base:仅仅获取openid再查询本地用户<br/>
	 * user:获取用户信息 注册前判断本地系统是否存在合格用户
	 */
	public String USER_INFO_SCOPE            = "base";
	/**
	 * Held as an int, while the AUTO_LOGIN switch below keeps its 0/1/2 modes as a String.
	 */
	public int IS_USER_LIMIT            = 0;//0开放;1关闭;
	/**
	 * 微信公众平台配置code
	 */
	public  String WX_CONFIG_CODE;
	
	/**
	 * 支付宝配置code
	 */
	public  String ALIPAY_CONFIG_CODE;
	
	/**
	 * QQ公众平台配置code
	 */
	public  String QQ_CONFIG_CODE;
	
	/**
	 * 缓存CODE对应的外部平台配置
	 */
	public String EXT_CONFIG_CODE_SESSION_KEY = "EXT_CONFIG_CODE_SESSION_KEY";

	/**
	 * 如果已登录，且OPENID没变的情况下自动autoBind<br/>
	 * 0不自动 1自动 2自动不跳转
	 */
	public String AUTO_LOGIN;

	/**
	 * 忽略存入session的字段，如果会话依赖redis，不存
	 */
	public String IGNORE_UPDATE_COLUMN;
	/** 存入session中外部openid的key*/
	public String USER_OPENID_SESSION_KEY;
	/** 外部平台openid表*/
	public String EXT_OPENID_TABLE;

	//授权意图 LOGIN/BIND/OPENID/WX_OPENID(微信专用)
	public String AUTH_INTENT;

	static{
		// Runs once at class initialization, so the table is filled before any getInstance call
		// returns; init() can be called again later to reload the file.
		init();
		debug();
	}
	/**
	 * 加载配置文件
	 * @param content 配置文件
	 */
	public static void parse(String content){
		// Hands the text to the inherited parser together with the shared table and the inherited
		// compatibles field, so entries it produces become visible to getInstance under their
		// keys.
		parse(SSOConfig.class, content, instances, compatibles);
	}
	public static void init(){
		load();
	}
	
	/**
	 * Shortcut for the entry keyed "default", which matches the default SDK_CONFIG_KEY value.
	 */
	public static SSOConfig getInstance(){
		return getInstance("default");
	}
	
	/**
	 * An empty key falls back to "default", so getInstance("") and getInstance("default") return
	 * the same object. When no entry exists for the key, Hashtable.get yields null and so does
	 * this method.
	 */
	public static SSOConfig getInstance(String key){
		if(BasicUtil.isEmpty(key)){
			key = "default";
		}
		return (SSOConfig)instances.get(key);
	}
	
	/** 
	 * 加载核心配置文件
	 */
	private static synchronized void load(){
		// Synchronized on the class, so two concurrent reloads cannot interleave their writes to
		// the table and the timestamp.
		load(instances, SSOConfig.class, CONFIG_NAME);
		// Records in the inherited lastLoadTime field when the file was last read, after the table
		// has been filled.
		lastLoadTime = System.currentTimeMillis();
	}
	
	private static  void debug() {
	}
}
