<%-- title: Temporary whitelist --%>
<%@ include file="/WEB-INF/auth.jspf" %>
<%@ page contentType="text/html; charset=utf-8" import="java.util.*,java.net.URLEncoder,nxd.dao.*,nxd.data.*,dbutil.lib.StringUtils,org.apache.commons.lang3.StringEscapeUtils" %>
<%!
    static String h(Object o) {
        return o == null ? "" : StringEscapeUtils.escapeHtml4(o.toString());
    }

    static final String[][] TYPES = { { "1", "User or client IP" }, { "2", "Group" }, { "100", "Everyone" } };
%>
<%
    request.setCharacterEncoding("utf-8");
    WhitelistTempDao dao = new WhitelistTempDao();
    String message = "";
    String action = request.getParameter("action");
    if ("POST".equals(request.getMethod()) && "add".equals(action)) {
        WhitelistTempData d = new WhitelistTempData();
        d.domain = request.getParameter("domain");
        d.description = request.getParameter("description");
        d.uname = request.getParameter("uname");
        d.type = StringUtils.toInt(request.getParameter("type"));
        d.ttl = StringUtils.toInt(request.getParameter("ttl"));
        message = dao.insert(d) ? "Added." : "Not added: invalid domain, or the Globlist is in use.";
    } else if ("POST".equals(request.getMethod()) && "delete".equals(action)) {
        message = dao.delete(StringUtils.toInt(request.getParameter("id"))) ? "Deleted." : "Not deleted.";
    }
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
<head><meta charset="utf-8"><title>Temporary whitelist</title></head>
<body>
<p><a href="admin.jsp">Menu</a> <a href="a_whitelist.jsp">Whitelist</a></p>
<h1>Temporary whitelist</h1>
<p><%= h(message) %></p>
<form method="post"><input type="hidden" name="action" value="add">
<table>
<tr><td>Domain</td><td><input type="text" name="domain"></td></tr>
<tr><td>For</td><td><select name="type"><% for (String[] t : TYPES) { %><option value="<%= t[0] %>"><%= t[1] %></option><% } %></select>
<input type="text" name="uname"> (user, client IP or group)</td></tr>
<tr><td>Hours (0: no end)</td><td><input type="text" name="ttl" value="1"></td></tr>
<tr><td>Description</td><td><input type="text" name="description"></td></tr>
</table>
<input type="submit" value="Add"></form>
<form method="get">Domain, description or user <input type="text" name="kw" value="<%= h(kw) %>"> <input type="submit" value="Search"></form>
<p><%= count %> rows, page <%= dao.page %>.
<% if (dao.page > 1) { %><a href="?<%= query %>page=<%= dao.page - 1 %>">Previous</a><% } %>
<% if (dao.page * dao.limit < count) { %><a href="?<%= query %>page=<%= dao.page + 1 %>">Next</a><% } %></p>
<table border="1">
<tr><th>Domain</th><th>Type</th><th>For</th><th>Added</th><th>Hours</th><th>Description</th><th></th></tr>
<% for (WhitelistTempData d : dao.selectList()) { %>
<tr><td><%= h(d.domain) %></td><td><%= d.type == 1 ? "user" : d.type == 2 ? "group" : d.type == 100 ? "everyone" : String.valueOf(d.type) %></td><td><%= h(d.uname) %></td>
<td><%= h(new Date(d.ctime * 1000L)) %></td><td><%= d.ttl %></td><td><%= h(d.description) %></td>
<td><form method="post"><input type="hidden" name="action" value="delete"><input type="hidden" name="id" value="<%= d.id %>"><input type="submit" value="Delete"></form></td></tr>
<% } %>
</table>
</body>
</html>
