<%-- title: Domain category lookup --%>
<%@ include file="/WEB-INF/auth.jspf" %>
<%@ page contentType="text/html; charset=utf-8" import="nxd.dao.*,nxd.data.*,org.apache.commons.lang3.StringEscapeUtils" %>
<%!
    static String h(Object o) {
        return o == null ? "" : StringEscapeUtils.escapeHtml4(o.toString());
    }
%>
<%
    request.setCharacterEncoding("utf-8");
    String url = request.getParameter("url");
    DomainTestData d = url == null ? null : new DomainTestDao().test(url);
%>
<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>Domain category lookup</title></head>
<body>
<p><a href="admin.jsp">Menu</a></p>
<h1>Domain category lookup</h1>
<form method="get">URL or domain <input type="text" name="url" value="<%= h(url) %>"> <input type="submit" value="Look up"></form>
<% if (d != null) { %>
<table border="1">
<tr><td>Domain</td><td><%= h(d.domain) %></td></tr>
<tr><td>Category</td><td><%= h(d.category) %></td></tr>
</table>
<% } %>
</body>
</html>
