<%-- title: Common bypass domains --%>
<%@ include file="/WEB-INF/auth.jspf" %>
<%@ page contentType="text/html; charset=utf-8" import="nxd.dao.*,nxd.data.*,org.apache.commons.lang3.StringEscapeUtils" %>
<%!
    static String h(Object o) {
        return o == null ? "" : StringEscapeUtils.escapeHtml4(o.toString());
    }
%>
<%
    request.setCharacterEncoding("utf-8");
    CommonBypassDao dao = new CommonBypassDao();
    String message = "";
    if ("POST".equals(request.getMethod())) {
        CommonBypassData d = new CommonBypassData();
        d.bypassAuth = request.getParameter("bypass_auth") != null;
        d.bypassFilter = request.getParameter("bypass_filter") != null;
        d.domain = request.getParameter("domain");
        message = dao.update(d) ? "Saved." : "Not saved (see the log).";
    }
    CommonBypassData d = dao.selectOne();
%>
<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>Common bypass domains</title></head>
<body>
<p><a href="admin.jsp">Menu</a></p>
<h1>Common bypass domains</h1>
<p><%= h(message) %></p>
<form method="post">
<table>
<tr><td>Bypass login</td><td><input type="checkbox" name="bypass_auth" value="1"<%= d.bypassAuth ? " checked" : "" %>></td></tr>
<tr><td>Bypass filtering</td><td><input type="checkbox" name="bypass_filter" value="1"<%= d.bypassFilter ? " checked" : "" %>></td></tr>
<tr><td>Domains</td><td><textarea name="domain" rows="20" cols="60"><%= h(d.domain) %></textarea></td></tr>
</table>
<input type="submit" value="Save"></form>
</body>
</html>
