<%-- title: DHCP reserved IPs --%>
<%@ include file="/WEB-INF/auth.jspf" %>
<%@ page contentType="text/html; charset=utf-8" import="java.util.*,nxd.dao.*,nxd.data.*,dbutil.lib.StringUtils,org.apache.commons.lang3.StringEscapeUtils" %>
<%!
    static String h(Object o) {
        return o == null ? "" : StringEscapeUtils.escapeHtml4(o.toString());
    }
%>
<%
    request.setCharacterEncoding("utf-8");
    DhcpReservedIpDao dao = new DhcpReservedIpDao();
    String message = "";
    String action = request.getParameter("action");
    if ("POST".equals(request.getMethod()) && action != null) {
        boolean ok = false;
        if ("add".equals(action)) {
            DhcpReservedIpData d = new DhcpReservedIpData();
            d.ip = request.getParameter("ip");
            d.mac = request.getParameter("mac");
            d.description = request.getParameter("description");
            ok = dao.insert(d);
        } else if ("delete".equals(action)) {
            ok = dao.delete(StringUtils.toInt(request.getParameter("id")));
        }
        message = ok ? "Done." : "Failed (see the log).";
    }
%>
<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>DHCP reserved IPs</title></head>
<body>
<p><a href="admin.jsp">Menu</a></p>
<h1>DHCP reserved IPs (<%= dao.selectCount() %>)</h1>
<p><%= h(message) %></p>
<table border="1">
<tr><th>IP</th><th>MAC</th><th>Description</th><th></th></tr>
<% for (DhcpReservedIpData d : dao.selectList()) { %>
<tr><td><%= h(d.ip) %></td><td><%= h(d.mac) %></td><td><%= h(d.description) %></td>
<td><form method="post"><input type="hidden" name="action" value="delete"><input type="hidden" name="id" value="<%= d.id %>"><input type="submit" value="Delete"></form></td></tr>
<% } %>
</table>
<h2>Add</h2>
<form method="post"><input type="hidden" name="action" value="add">
IP <input type="text" name="ip"> MAC <input type="text" name="mac"> Description <input type="text" name="description">
<input type="submit" value="Add"></form>
</body>
</html>
