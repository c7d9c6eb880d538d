/*
 * Outputs a script that defines a named browser function. The function logs the user out with an
 * ajax call to the configured exit URL and then reloads the page or redirects it. When the tag has
 * a body, the body becomes a clickable span that calls the function; without a body, the page must
 * call the function itself by the name set in the function attribute. The script needs $ and
 * al.ajax to be available on the page.
 */
package cn.alnoro.sdk.tag.sso;

import cn.alnoro.sdk.sso.util.SSOConfig;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

import org.anyline.util.BasicUtil;
import org.anyline.util.ConfigTable;
import org.anyline.web.tag.BaseBodyTag;

/**
 * 退出登录
 */
public class Exit extends BaseBodyTag {
	private static final long serialVersionUID = 1L;
	private boolean debug = false;

	private String redirect = null;
	private String callback = null;
	private String after = null;
	private String function = null;
	// 多个配置文件 公共配置前缀
	private String key = "default";

	public int doEndTag() throws JspException {
		try {
			StringBuffer script = new StringBuffer();
			// Without a function attribute, the name is fn followed by ten random lowercase
			// letters. release clears the name, so each render gets a new one and several exit
			// tags on one page do not clash.
			if (BasicUtil.isEmpty(function)) {
				function = "fn" + BasicUtil.getRandomLowerString(10);
			}
			script.append("<script>\n");
			script.append("function ").append(function).append("(){\n");
			script.append("$(event.target).text('正在退出');\n");
			script.append("al.ajax({\n");
			script.append("url:'" + SSOConfig.URL.LOCAL_URL_EXIT.getCode() + "',\n");
			script.append("callback:function(result,data,msg){\n");
			// With a callback, the redirect is followed only when the callback returns a truthy
			// value, and without a redirect the page reloads whatever the callback returns. With
			// no callback, the page goes to the redirect, or reloads when none is set.
			if (BasicUtil.isNotEmpty(callback)) {
				script.append("var rtn = ").append(callback).append("(result,data,msg);\n");
				if (BasicUtil.isNotEmpty(redirect)) {
					script.append("if(rtn){location.href='").append(redirect).append("';}");
				} else {
					script.append("location.href = location.href;");
				}
			} else {
				if (BasicUtil.isEmpty(redirect)) {
					script.append("location.href = location.href;\n");
				} else {
					script.append("location.href = '").append(redirect).append("';\n");
				}
			}
			script.append("}\n");

			script.append("});\n");
			script.append("}\n");
			script.append("</script>\n");
			if(BasicUtil.isNotEmpty(body)) {
				script.append("<span onclick="+function+"();>" + body + "</span>");
			}
			JspWriter out = pageContext.getOut();
			out.println(script);
		} catch (Exception e) {
			e.printStackTrace();
			if (ConfigTable.isDebug() && log.isWarnEnabled()) {
				e.printStackTrace();
			}
		} finally {
			this.release();
		}
		return EVAL_PAGE;
	}

	@Override
	public void release() {
		super.release();
		redirect = null;
		function = null;
		key = "default";
		callback = null;
		after = null;
	}

	public String getRedirect() {
		return redirect;
	}

	public void setRedirect(String redirect) {
		this.redirect = redirect;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getFunction() {
		return function;
	}

	public void setFunction(String function) {
		this.function = function;
	}

	public String getCallback() {
		return callback;
	}

	public String getAfter() {
		return after;
	}

	public void setAfter(String after) {
		this.after = after;
	}

	public void setCallback(String callback) {
		this.callback = callback;
	}
}
