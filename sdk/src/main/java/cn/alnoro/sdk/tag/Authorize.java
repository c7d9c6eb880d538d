/*
 * JSP body tag that prints its body only when AuthorizeUtil.check passes for the current session
 * and the given role or permission, and otherwise prints the else value. Attributes arrive through
 * the setters, doEndTag does the check and output, and release clears the attributes afterwards.
 */
package cn.alnoro.sdk.tag;

import cn.alnoro.sdk.authorize.util.AuthorizeUtil;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

import org.anyline.service.AnylineService;
import org.anyline.util.BasicUtil;
import org.anyline.util.ConfigTable;
import org.anyline.util.SpringContextUtil;
import org.anyline.web.tag.BaseBodyTag;
import org.springframework.beans.factory.annotation.Autowired;

public class Authorize extends BaseBodyTag {

	private static final long serialVersionUID = 1L;
	private boolean debug = false;
	private String permission = null;
	private String role = null;
	private String data = null;
	private long expire = 0;
	private Object elseValue = "";
	@Autowired(required=false)
	private AnylineService service = null;

	public int doEndTag() throws JspException {
		// With neither permission nor role set, nothing is written (neither body nor else value),
		// and release is not called on this path.
		if (BasicUtil.isEmpty(permission) && BasicUtil.isEmpty(role)) {
			return EVAL_PAGE;
		}
		if (null == service) {
			// Falls back to the Spring bean named "anyline.service" when no service was injected.
			service = (AnylineService) SpringContextUtil.getBean("anyline.service");
		}
		try {
			HttpSession session = pageContext.getSession();
			JspWriter out = pageContext.getOut();

			// 判断有没有权限
			if (BasicUtil.isEmpty(body)) {
				body = "";
			}
			if (BasicUtil.isEmpty(elseValue)) {
				elseValue = "";
			}
			// The boolean result alone decides which of the two values is printed.
			boolean chk = AuthorizeUtil.check(service, session, role, permission, data, expire);
			if (chk) { // 有权限
				out.print(body);
			} else {
				out.print(elseValue);
			}

		} catch (Exception e) {
			e.printStackTrace();
			if (ConfigTable.isDebug() && log.isWarnEnabled()) {
				e.printStackTrace();
			}
			// On any failure nothing is printed and the rest of the page is still evaluated.
			return EVAL_PAGE;
		} finally {
			// Runs after both output branches and after failures, so attribute values do not carry
			// over to the next use of this tag instance.
			release();
		}
		return EVAL_PAGE;
	}

	public void release() {
		super.release();
		permission = null;
		data = null;
		// Reset to an empty string rather than null, matching the initial value; debug is not
		// reset here.
		elseValue = "";
		expire = 0;
		role = null;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public String getPower() {
		return permission;
	}

	/**
	 * Alias of setPermission: both write the same field, so whichever setter runs last wins.
	 */
	public void setPower(String power) {
		this.permission = power;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public long getExpire() {
		return expire;
	}

	public void setExpire(long expire) {
		this.expire = expire;
	}

	public void setElse(Object elseValue) {
		this.elseValue = elseValue;
	}

	public String getPermission() {
		return permission;
	}

	public void setPermission(String permission) {
		this.permission = permission;
	}

	public Object getElse() {
		return elseValue;
	}
}
