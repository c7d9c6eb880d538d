/*
 * Renders the tag body as a link to the configured security-settings page, with the current page
 * address, query string included, escaped into the redirect parameter.
 */
package cn.alnoro.sdk.tag.sso;

import cn.alnoro.sdk.sso.util.SSOConfig;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

import org.anyline.net.HttpUtil;
import org.anyline.util.BasicUtil;
import org.anyline.util.ConfigTable;
import org.anyline.web.tag.BaseBodyTag;
import org.anyline.web.util.WebUtil;

/**
 * 安全设置
 */
public class SafeSet extends BaseBodyTag {

	private static final long serialVersionUID = 1L;
	private boolean debug = false;
	// 多个配置文件 公共配置前缀
	private String key = "default";

	public int doEndTag() throws JspException {
		try{
			JspWriter out = this.pageContext.getOut();
			HttpServletRequest request = (HttpServletRequest)this.pageContext.getRequest();
			// The forwarded original URI is used before the request URI, so the return address is
			// the host plus the path the browser requested and not the internal view the request
			// was forwarded to.
			String url = HttpUtil.host(request.getRequestURL().toString()) + BasicUtil.evl(request.getAttribute(RequestDispatcher.FORWARD_REQUEST_URI), request.getRequestURI());
			url = HttpUtil.mergeParam(url,request.getQueryString());
			String callback = BasicUtil.escape(url);
			// ${client_type} in the configured address becomes wap or web, depending on
			// WebUtil.isWap.
			out.println("<a href='"+ SSOConfig.URL.LOCAL_URL_SAFE_SET.getCode().replace("${client_type}",(WebUtil.isWap(request)?"wap":"web"))+"?redirect="+callback+"'>"+this.body+"</a>");
		}
		catch(Exception e){
			e.printStackTrace();
			if(ConfigTable.isDebug() && log.isWarnEnabled()){
				e.printStackTrace();
			}
		}
		finally {
			this.release();
		}
		return EVAL_PAGE;
	}

	public void release() {
		super.release();
		key = "default";
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
}
