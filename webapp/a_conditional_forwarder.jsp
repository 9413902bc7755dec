<%-- title: Conditional forwarders --%>
<%@ include file="/WEB-INF/auth.jspf" %>
<%@ page contentType="text/html; charset=utf-8" import="nxd.dao.*,nxd.data.*,dbutil.lib.StringUtils,org.apache.commons.lang3.StringEscapeUtils" %>
<%!
    static String h(Object o) {
        return o == null ? "" : StringEscapeUtils.escapeHtml4(o.toString());
    }
%>
<%
    request.setCharacterEncoding("utf-8");
    ConditionalForwarderDao dao = new ConditionalForwarderDao();
    String message = "";
    String action = request.getParameter("action");
    if ("POST".equals(request.getMethod()) && "add".equals(action)) {
        ConditionalForwarderData d = new ConditionalForwarderData();
        d.domain = request.getParameter("domain");
        d.ip = request.getParameter("ip");
        message = dao.insert(d) ? "Added." : "Not added: the domain is required.";
    } else if ("POST".equals(request.getMethod()) && "delete".equals(action)) {
        message = dao.delete(StringUtils.toInt(request.getParameter("id"))) ? "Deleted." : "Not deleted.";
    }
%>
<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>Conditional forwarders</title></head>
<body>
<p><a href="admin.jsp">Menu</a></p>
<h1>Conditional forwarders</h1>
<p><%= h(message) %></p>
<form method="post"><input type="hidden" name="action" value="add">
Domain <input type="text" name="domain"> DNS server IP <input type="text" name="ip"> <input type="submit" value="Add"></form>
<p><%= dao.selectCount() %> forwarders.</p>
<table border="1">
<tr><th>Domain</th><th>DNS server</th><th></th></tr>
<% for (ConditionalForwarderData d : dao.selectList()) { %>
<tr><td><%= h(d.domain) %></td><td><%= h(d.ip) %></td>
<td><form method="post"><input type="hidden" name="action" value="delete"><input type="hidden" name="id" value="<%= d.id %>"><input type="submit" value="Delete"></form></td></tr>
<% } %>
</table>
</body>
</html>
