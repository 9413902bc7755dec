<%-- title: Access control --%>
<%@ include file="/WEB-INF/auth.jspf" %>
<%@ page contentType="text/html; charset=utf-8" import="nxd.dao.*,nxd.data.*,org.apache.commons.lang3.StringEscapeUtils" %>
<%!
    static String h(Object o) {
        return o == null ? "" : StringEscapeUtils.escapeHtml4(o.toString());
    }
%>
<%
    request.setCharacterEncoding("utf-8");
    AccessControlDao dao = new AccessControlDao();
    String message = "";
    if ("POST".equals(request.getMethod())) {
        AccessControlData d = new AccessControlData();
        d.dnsAllowed = request.getParameter("dns_allowed");
        d.dnsBlocked = request.getParameter("dns_blocked");
        d.bypassAll = request.getParameter("bypass_all");
        message = dao.update(d) ? "Saved." : "Not saved (see the log).";
    }
    AccessControlData d = dao.selectOne();
%>
<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>Access control</title></head>
<body>
<p><a href="admin.jsp">Menu</a></p>
<h1>Access control</h1>
<p><%= h(message) %></p>
<p>IPv4 addresses, ranges (a-b) or CIDR blocks (a/n), separated by spaces, commas or lines.</p>
<form method="post">
<table>
<tr><td>DNS allowed</td><td><textarea name="dns_allowed" rows="4" cols="60"><%= h(d.dnsAllowed) %></textarea></td></tr>
<tr><td>DNS blocked</td><td><textarea name="dns_blocked" rows="4" cols="60"><%= h(d.dnsBlocked) %></textarea></td></tr>
<tr><td>Bypass all filtering</td><td><textarea name="bypass_all" rows="4" cols="60"><%= h(d.bypassAll) %></textarea></td></tr>
</table>
<input type="submit" value="Save"></form>
</body>
</html>
