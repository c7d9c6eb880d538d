<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="al" uri="http://www.alnoro.cn/sdk" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Alnoro SDK 示例</title>
<script>
// 退出标签的脚本调用 $(…).text 与 al.ajax
function $(el){return {text:function(t){el.textContent = t;}};}
var al = {ajax:function(o){
	fetch(o.url, {method:'POST', headers:{'X-Requested-With':'XMLHttpRequest'}}).then(function(r){return r.text();}).then(function(t){
		var d = {}; try{d = JSON.parse(t);}catch(e){}
		o.callback(d.result !== false, d.data, d.message);
	});
}};
</script>
</head>
<body>
<p>用户: ${sessionScope.USER.NM} (${sessionScope.USER.ACCOUNT})</p>
<p id="authorize"><al:authorize role="admin" else="无admin角色">有admin角色</al:authorize></p>
<p id="power"><al:power power="user.view" else="无user.view权限(本地表)">有user.view权限(本地表)</al:power></p>
<p><al:changePassword>修改密码</al:changePassword> <al:safeSet>安全设置</al:safeSet> <al:exit>退出</al:exit></p>
<p><a href="/demo/admin">admin(切面)</a> <a href="/demo/api/report">report(拦截器)</a> <a href="/demo/fail">异常</a></p>
</body>
</html>
