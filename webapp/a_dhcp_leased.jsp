<%-- title: DHCP leases --%>
<%@ include file="/WEB-INF/auth.jspf" %>
<%@ page contentType="text/html; charset=utf-8" import="java.util.*,nxd.dao.*,nxd.data.*,dbutil.lib.StringUtils,org.apache.commons.lang3.StringEscapeUtils" %>
<%!
    static String h(Object o) {
        return o == null ? "" : StringEscapeUtils.escapeHtml4(o.toString());
    }

    static String time(int epochSeconds) {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(epochSeconds * 1000L));
    }
%>
<%
    request.setCharacterEncoding("utf-8");
    DhcpLeasedIpDao dao = new DhcpLeasedIpDao();
    String message = "";
    String action = request.getParameter("action");
    if ("POST".equals(request.getMethod()) && action != null) {
        boolean ok = false;
        if ("delete".equals(action)) {
            ok = dao.delete(StringUtils.toInt(request.getParameter("id")));
        } else if ("release".equals(action)) {
            ok = dao.delete(request.getParameter("ip"), request.getParameter("mac"));
        }
        message = ok ? "Released." : "Not released (see the log).";
    }
%>
<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>DHCP leases</title></head>
<body>
<p><a href="admin.jsp">Menu</a></p>
<h1>DHCP leases</h1>
<p><%= h(message) %></p>
<p>Rows in the pool: <%= dao.selectCount() %></p>
<table border="1">
<tr><th>IP</th><th>MAC</th><th>Hostname</th><th>Leased</th><th>Expires</th><th></th></tr>
<% for (DhcpLeasedIpData d : dao.selectList()) { %>
<tr><td><%= h(d.ip) %></td><td><%= h(d.mac) %></td><td><%= h(d.hostname) %></td>
<td><%= time(d.leaseTimestamp) %></td><td><%= time(d.expireTimestamp) %></td>
<td><form method="post"><input type="hidden" name="action" value="delete"><input type="hidden" name="id" value="<%= d.id %>"><input type="submit" value="Release"></form></td></tr>
<% } %>
</table>
<h2>Release by IP and MAC</h2>
<form method="post"><input type="hidden" name="action" value="release">
IP <input type="text" name="ip"> MAC <input type="text" name="mac"> <input type="submit" value="Release"></form>
</body>
</html>
