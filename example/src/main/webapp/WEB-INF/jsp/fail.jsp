<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>登录失败</title></head>
<body><p id="msg">${msg}</p><p><a href="/demo/index">重新登录</a></p></body></html>
