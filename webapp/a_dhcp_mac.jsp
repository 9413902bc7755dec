<%-- title: DHCP allowed and denied MACs --%>
<%@ include file="/WEB-INF/auth.jspf" %>
<%@ page contentType="text/html; charset=utf-8" import="java.util.*,nxd.dao.*,nxd.data.*,dbutil.lib.StringUtils,org.apache.commons.lang3.StringEscapeUtils" %>
<%!
    static String h(Object o) {
        return o == null ? "" : StringEscapeUtils.escapeHtml4(o.toString());
    }
%>
<%
    request.setCharacterEncoding("utf-8");
    DhcpAllowedMacDao allowedDao = new DhcpAllowedMacDao();
    DhcpDeniedMacDao deniedDao = new DhcpDeniedMacDao();
    String message = "";
    String action = request.getParameter("action");
    String list = request.getParameter("list");
    if ("POST".equals(request.getMethod()) && action != null) {
        boolean ok = false;
        if ("allowed".equals(list)) {
            if ("add".equals(action)) {
                DhcpAllowedMacData d = new DhcpAllowedMacData();
                d.mac = request.getParameter("mac");
                d.description = request.getParameter("description");
                ok = allowedDao.insert(d);
            } else if ("delete".equals(action)) {
                ok = allowedDao.delete(StringUtils.toInt(request.getParameter("id")));
            } else if ("deleteAll".equals(action)) {
                ok = allowedDao.deleteAll();
            }
        } else if ("denied".equals(list)) {
            if ("add".equals(action)) {
                DhcpDeniedMacData d = new DhcpDeniedMacData();
                d.mac = request.getParameter("mac");
                d.description = request.getParameter("description");
                ok = deniedDao.insert(d);
            } else if ("delete".equals(action)) {
                ok = deniedDao.delete(StringUtils.toInt(request.getParameter("id")));
            } else if ("deleteAll".equals(action)) {
                ok = deniedDao.deleteAll();
            }
        }
        message = ok ? "Done." : "Failed (see the log).";
    }
%>
<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>DHCP allowed and denied MACs</title></head>
<body>
<p><a href="admin.jsp">Menu</a></p>
<h1>DHCP allowed and denied MACs</h1>
<p><%= h(message) %></p>

<h2>Allowed MACs (<%= allowedDao.selectCount() %>)</h2>
<table border="1">
<tr><th>MAC</th><th>Description</th><th></th></tr>
<% for (DhcpAllowedMacData d : allowedDao.selectList()) { %>
<tr><td><%= h(d.mac) %></td><td><%= h(d.description) %></td>
<td><form method="post"><input type="hidden" name="list" value="allowed"><input type="hidden" name="action" value="delete"><input type="hidden" name="id" value="<%= d.id %>"><input type="submit" value="Delete"></form></td></tr>
<% } %>
</table>
<form method="post"><input type="hidden" name="list" value="allowed"><input type="hidden" name="action" value="add">
MAC <input type="text" name="mac"> Description <input type="text" name="description"> <input type="submit" value="Add"></form>
<form method="post"><input type="hidden" name="list" value="allowed"><input type="hidden" name="action" value="deleteAll"><input type="submit" value="Delete all allowed"></form>

<h2>Denied MACs (<%= deniedDao.selectCount() %>)</h2>
<table border="1">
<tr><th>MAC</th><th>Description</th><th></th></tr>
<% for (DhcpDeniedMacData d : deniedDao.selectList()) { %>
<tr><td><%= h(d.mac) %></td><td><%= h(d.description) %></td>
<td><form method="post"><input type="hidden" name="list" value="denied"><input type="hidden" name="action" value="delete"><input type="hidden" name="id" value="<%= d.id %>"><input type="submit" value="Delete"></form></td></tr>
<% } %>
</table>
<form method="post"><input type="hidden" name="list" value="denied"><input type="hidden" name="action" value="add">
MAC <input type="text" name="mac"> Description <input type="text" name="description"> <input type="submit" value="Add"></form>
<form method="post"><input type="hidden" name="list" value="denied"><input type="hidden" name="action" value="deleteAll"><input type="submit" value="Delete all denied"></form>
</body>
</html>
