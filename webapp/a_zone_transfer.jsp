<%-- title: Zone transfer --%>
<%@ include file="/WEB-INF/auth.jspf" %>
<%@ page contentType="text/html; charset=utf-8" import="nxd.dao.*,nxd.data.*,dbutil.lib.StringUtils,org.apache.commons.lang3.StringEscapeUtils" %>
<%!
    static String h(Object o) {
        return o == null ? "" : StringEscapeUtils.escapeHtml4(o.toString());
    }
%>
<%
    request.setCharacterEncoding("utf-8");
    ZoneTransferDao dao = new ZoneTransferDao();
    String message = "";
    String action = request.getParameter("action");
    int id = StringUtils.toInt(request.getParameter("id"));
    if ("POST".equals(request.getMethod()) && "add".equals(action)) {
        ZoneTransferData d = new ZoneTransferData();
        d.domain = request.getParameter("domain");
        d.ip = request.getParameter("ip");
        message = dao.insert(d) ? "Added." : "Not added: a domain and a server IP are needed.";
    } else if ("POST".equals(request.getMethod()) && "delete".equals(action)) {
        message = dao.delete(id) ? "Deleted." : "Not deleted.";
    } else if ("POST".equals(request.getMethod()) && "test".equals(action)) {
        try {
            dao.test(id);
            message = "Transfer works.";
        } catch (Exception e) {
            message = "Test failed: " + e.getMessage();
        }
    }
%>
<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>Zone transfer</title></head>
<body>
<p><a href="admin.jsp">Menu</a></p>
<h1>Zone transfer</h1>
<p><%= h(message) %></p>
<form method="post"><input type="hidden" name="action" value="add">
Domain <input type="text" name="domain"> Server IP <input type="text" name="ip"> <input type="submit" value="Add"></form>
<p><%= dao.selectCount() %> rows.</p>
<table border="1">
<tr><th>Domain</th><th>Server IP</th><th></th><th></th></tr>
<% for (ZoneTransferData d : dao.selectList()) { %>
<tr><td><%= h(d.domain) %></td><td><%= h(d.ip) %></td>
<td><form method="post"><input type="hidden" name="action" value="test"><input type="hidden" name="id" value="<%= d.id %>"><input type="submit" value="Test"></form></td>
<td><form method="post"><input type="hidden" name="action" value="delete"><input type="hidden" name="id" value="<%= d.id %>"><input type="submit" value="Delete"></form></td></tr>
<% } %>
</table>
</body>
</html>
