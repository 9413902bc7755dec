<%-- title: Excluded domains --%>
<%@ include file="/WEB-INF/auth.jspf" %>
<%@ page contentType="text/html; charset=utf-8" import="java.util.*,java.net.URLEncoder,nxd.dao.*,nxd.data.*,dbutil.lib.StringUtils,org.apache.commons.lang3.StringEscapeUtils" %>
<%!
    static String h(Object o) {
        return o == null ? "" : StringEscapeUtils.escapeHtml4(o.toString());
    }
%>
<%
    request.setCharacterEncoding("utf-8");
    ExcludedDao dao = new ExcludedDao();
    String message = "";
    String action = request.getParameter("action");
    if ("POST".equals(request.getMethod()) && action != null) {
        boolean ok = false;
        if ("delete".equals(action)) {
            ok = dao.delete(StringUtils.toInt(request.getParameter("id")));
        } else if ("deleteAll".equals(action)) {
            ok = dao.deleteAll();
        }
        message = ok ? "Deleted." : "Failed (see the log).";
    }
    ExcludedData one = request.getParameter("id") != null && action == null
            ? dao.selectOne(StringUtils.toInt(request.getParameter("id"))) : null;
    String kw = request.getParameter("kw");
    kw = kw == null ? "" : kw.trim();
    if (!kw.isEmpty()) {
        dao.addKw(kw);
    }
    dao.page = Math.max(1, StringUtils.toInt(request.getParameter("page")));
    int count = dao.selectCount();
    String query = "kw=" + URLEncoder.encode(kw, "utf-8") + "&";
%>
<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>Excluded domains</title></head>
<body>
<p><a href="admin.jsp">Menu</a></p>
<h1>Excluded domains</h1>
<p><%= h(message) %></p>
<% if (one != null) { %>
<table border="1">
<tr><td>Time</td><td><%= h(nxd.util.DateFormatter.toDisplay(one.ctime)) %></td></tr>
<tr><td>Domain</td><td><%= h(one.domain) %></td></tr>
<tr><td>Reason</td><td><%= h(one.reason) %></td></tr>
</table>
<% } %>
<form method="get">Domain <input type="text" name="kw" value="<%= h(kw) %>"> <input type="submit" value="Search"></form>
<p><%= count %> rows, page <%= dao.page %>.
<% if (dao.page > 1) { %><a href="?<%= query %>page=<%= dao.page - 1 %>">Previous</a><% } %>
<% if (dao.page * dao.limit < count) { %><a href="?<%= query %>page=<%= dao.page + 1 %>">Next</a><% } %></p>
<table border="1">
<tr><th>Time</th><th>Domain</th><th>Reason</th><th></th></tr>
<% for (ExcludedData d : dao.selectList()) { %>
<tr><td><%= h(nxd.util.DateFormatter.toDisplay(d.ctime)) %></td><td><a href="?id=<%= d.id %>"><%= h(d.domain) %></a></td><td><%= h(d.reason) %></td>
<td><form method="post"><input type="hidden" name="action" value="delete"><input type="hidden" name="id" value="<%= d.id %>"><input type="submit" value="Delete"></form></td></tr>
<% } %>
</table>
<form method="post"><input type="hidden" name="action" value="deleteAll"><input type="submit" value="Delete all"></form>
</body>
</html>
