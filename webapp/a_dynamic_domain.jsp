<%-- title: Dynamic DNS domains --%>
<%@ include file="/WEB-INF/auth.jspf" %>
<%@ page contentType="text/html; charset=utf-8" import="java.util.*,java.net.URLEncoder,nxd.dao.*,nxd.data.*,dbutil.lib.StringUtils,org.apache.commons.lang3.StringEscapeUtils" %>
<%!
    static String h(Object o) {
        return o == null ? "" : StringEscapeUtils.escapeHtml4(o.toString());
    }
%>
<%
    request.setCharacterEncoding("utf-8");
    DynamicDomainDao dao = new DynamicDomainDao();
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
<head><meta charset="utf-8"><title>Dynamic DNS domains</title></head>
<body>
<p><a href="admin.jsp">Menu</a></p>
<h1>Dynamic DNS domains</h1>
<form method="get">Domain or IP <input type="text" name="kw" value="<%= h(kw) %>"> <input type="submit" value="Search"></form>
<p><%= count %> rows, page <%= dao.page %>.
<% if (dao.page > 1) { %><a href="?<%= query %>page=<%= dao.page - 1 %>">Previous</a><% } %>
<% if (dao.page * dao.limit < count) { %><a href="?<%= query %>page=<%= dao.page + 1 %>">Next</a><% } %></p>
<table border="1">
<tr><th>Domain</th><th>IP</th><th>Updated</th></tr>
<% for (DynamicDomainData d : dao.selectList()) { %>
<tr><td><%= h(d.domain) %></td><td><%= h(d.ip) %></td><td><%= h(nxd.util.DateFormatter.toDisplay(d.mtime)) %></td></tr>
<% } %>
</table>
</body>
</html>
