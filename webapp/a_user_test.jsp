<%-- title: User test --%>
<%@ include file="/WEB-INF/auth.jspf" %>
<%@ page contentType="text/html; charset=utf-8" import="nxd.dao.*,nxd.data.*,org.apache.commons.lang3.StringEscapeUtils" %>
<%!
    static String h(Object o) {
        return o == null ? "" : StringEscapeUtils.escapeHtml4(o.toString());
    }
%>
<%
    request.setCharacterEncoding("utf-8");
    UserTestDao dao = new UserTestDao();
    String message = "";
    String action = request.getParameter("action");
    String name = request.getParameter("name");
    name = name == null ? "" : name.trim();
    String ip = request.getParameter("ip");
    ip = ip == null ? "" : ip.trim();
    if ("POST".equals(request.getMethod()) && action != null) {
        boolean ok = false;
        if ("quotaReset".equals(action)) {
            ok = dao.quotaReset(name);
        } else if ("bwdtReset".equals(action)) {
            ok = dao.bwdtReset(name);
        } else if ("loginSessionReset".equals(action)) {
            ok = dao.loginSessionReset(name);
        }
        message = ok ? "Reset." : "Failed (see the log).";
    }
    UserTestData t = name.isEmpty() ? null : dao.test(name);
    String found = ip.isEmpty() ? null : dao.findUser(ip);
%>
<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>User test</title></head>
<body>
<p><a href="admin.jsp">Menu</a></p>
<h1>User test</h1>
<p><%= h(message) %></p>
<form method="get">User <input type="text" name="name" value="<%= h(name) %>"> <input type="submit" value="Test"></form>
<% if (t != null) { %>
<% if (t.name.isEmpty()) { %><p>User <%= h(name) %> not found.</p><% } else { %>
<table border="1">
<tr><td>Name</td><td><%= h(t.name) %></td></tr>
<tr><td>Groups</td><td><%= h(t.groupName) %></td></tr>
<tr><td>Policy</td><td><%= h(t.policyName) %></td></tr>
<tr><td>Applied policy</td><td><%= h(t.appliedPolicyName) %></td></tr>
<tr><td>Free time</td><td><%= t.isFreeTime ? "yes" : "no" %></td></tr>
<tr><td>Quota (used / limit)</td><td><%= t.quotaConsumed %> / <%= t.quotaLimit %></td></tr>
<tr><td>Bandwidth (used / limit)</td><td><%= t.bandwidthConsumed %> / <%= t.bandwidthLimit %></td></tr>
<tr><td>Login sessions</td><td><%= t.loginSessionCount %> (TTL <%= t.loginSessionTtl %>)</td></tr>
</table>
<% for (String[] a : new String[][] { { "quotaReset", "Reset quota" }, { "bwdtReset", "Reset bandwidth" }, { "loginSessionReset", "Reset login sessions" } }) { %>
<form method="post"><input type="hidden" name="action" value="<%= a[0] %>"><input type="hidden" name="name" value="<%= h(name) %>"><input type="submit" value="<%= a[1] %>"></form>
<% } %>
<% } %>
<% } %>
<h2>Find the user of an IP</h2>
<form method="get">IP <input type="text" name="ip" value="<%= h(ip) %>"> <input type="submit" value="Find"></form>
<% if (found != null) { %><p><%= found.isEmpty() ? "No user found." : "User: " + h(found) %></p><% } %>
</body>
</html>
