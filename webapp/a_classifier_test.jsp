<%-- title: Classifier test --%>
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
    url = url == null ? "" : url.trim();
    ClassifiedData d = url.isEmpty() ? null : new ClassifierTestDao().test(url);
%>
<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>Classifier test</title></head>
<body>
<p><a href="admin.jsp">Menu</a></p>
<h1>Classifier test</h1>
<form method="get">URL <input type="text" name="url" value="<%= h(url) %>" size="60"> <input type="submit" value="Classify"></form>
<% if (d != null) { %>
<table border="1">
<tr><td>Domain</td><td><%= h(d.domain) %></td></tr>
<tr><td>Category</td><td><%= h(d.categoryName) %></td></tr>
<tr><td>Reason</td><td><%= h(d.reason) %></td></tr>
<tr><td>Error</td><td><%= d.errFlag ? h(d.errString) : "" %></td></tr>
<tr><td>Last URL</td><td><%= h(d.lastUrl) %></td></tr>
<tr><td>Charset</td><td><%= h(d.charset) %></td></tr>
<tr><td>Title</td><td><%= h(d.title) %></td></tr>
<tr><td>Description</td><td><%= h(d.description) %></td></tr>
<tr><td>Keywords</td><td><%= h(d.keywords) %></td></tr>
<tr><td>Body text</td><td><%= h(d.bodyText) %></td></tr>
</table>
<% } %>
</body>
</html>
