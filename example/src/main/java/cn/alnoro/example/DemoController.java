/*
 * Maps a page and three JSON endpoints under /demo for the example host's tests: index renders a
 * view, admin and api/report carry @Authorize rules on role, permission and data, and fail throws
 * on every call so the error answers can be observed.
 */
package cn.alnoro.example;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

import cn.alnoro.sdk.annotation.Authorize;

/**
 * 示例页面: /demo/** 需要登录(SSOInterceptor), /demo/api/** 另由AuthorizeInterceptor检查@Authorize
 */
@Controller
@RequestMapping("/demo")
public class DemoController {

	@RequestMapping("index")
	public String index() {
		return "index";
	}

	/** 由切面AuthorizeAspect检查, 无权限时GlobalExceptionHandler返回403 */
	@Authorize(role = "admin")
	@RequestMapping("admin")
	@ResponseBody
	public String admin() {
		return "{\"result\":true,\"message\":\"admin\"}";
	}

	/** 由拦截器AuthorizeInterceptor检查, 无权限时返回拒绝的json */
	@Authorize(permission = "report.view", data = "dept-a")
	@RequestMapping("api/report")
	@ResponseBody
	public String report() {
		return "{\"result\":true,\"message\":\"report\"}";
	}

	/** 异常: GlobalExceptionHandler返回500并推送到alnoro.exception.server; n不是数字时是参数转换的异常 */
	@RequestMapping("fail")
	@ResponseBody
	public String fail(@RequestParam(defaultValue = "0") int n) {
		// The int parameter is bound before the body runs, so a value such as 1"<b> fails
		// conversion and never reaches this throw.
		throw new IllegalStateException("示例异常");
	}
}
