<%-- title: Domain redirection --%>
<%@ include file="/WEB-INF/auth.jspf" %>
<%@ page contentType="text/html; charset=utf-8" import="nxd.dao.*,nxd.data.*,dbutil.lib.StringUtils,org.apache.commons.lang3.StringEscapeUtils" %>
<%!
    static String h(Object o) {
        return o == null ? "" : StringEscapeUtils.escapeHtml4(o.toString());
    }
%>
<%
    request.setCharacterEncoding("utf-8");
    RedirectionDao dao = new RedirectionDao();
    String message = "";
    String action = request.getParameter("action");
    if ("POST".equals(request.getMethod()) && "add".equals(action)) {
        RedirectionData d = new RedirectionData();
        d.src = request.getParameter("src");
        d.dst = request.getParameter("dst");
        message = dao.insert(d) ? "Added." : "Not added: a source and a destination IP or domain are needed.";
    } else if ("POST".equals(request.getMethod()) && "delete".equals(action)) {
        message = dao.delete(StringUtils.toInt(request.getParameter("id"))) ? "Deleted." : "Not deleted.";
    }
%>
<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>Domain redirection</title></head>
<body>
<p><a href="admin.jsp">Menu</a></p>
<h1>Domain redirection</h1>
<p><%= h(message) %></p>
<form method="post"><input type="hidden" name="action" value="add">
Source domain <input type="text" name="src"> Destination IP or domain <input type="text" name="dst"> <input type="submit" value="Add"></form>
<p><%= dao.selectCount() %> rows.</p>
<table border="1">
<tr><th>Source</th><th>Destination</th><th></th></tr>
<% for (RedirectionData d : dao.selectList()) { %>
<tr><td><%= h(d.src) %></td><td><%= h(d.dst) %></td>
<td><form method="post"><input type="hidden" name="action" value="delete"><input type="hidden" name="id" value="<%= d.id %>"><input type="submit" value="Delete"></form></td></tr>
<% } %>
</table>
</body>
</html>
