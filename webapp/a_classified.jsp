<%-- title: Auto-classified domains --%>
<%@ include file="/WEB-INF/auth.jspf" %>
<%@ page contentType="text/html; charset=utf-8" import="java.util.*,java.net.URLEncoder,nxd.dao.*,nxd.data.*,dbutil.lib.StringUtils,org.apache.commons.lang3.StringEscapeUtils" %>
<%!
    static String h(Object o) {
        return o == null ? "" : StringEscapeUtils.escapeHtml4(o.toString());
    }
%>
<%
    request.setCharacterEncoding("utf-8");
    ClassifiedDao dao = new ClassifiedDao();
    String message = "";
    String action = request.getParameter("action");
    if ("POST".equals(request.getMethod()) && action != null) {
        if ("delete".equals(action)) {
            message = dao.delete(StringUtils.toInt(request.getParameter("id"))) ? "Deleted." : "Not deleted.";
        } else if ("deleteAll".equals(action)) {
            message = dao.deleteAll() ? "Deleted." : "Not deleted.";
        } else if ("reclassify".equals(action)) {
            message = dao.reclassifyAll() ? "Reclassification started." : "The classifier could not start.";
        }
    }
    ClassifiedData one = request.getParameter("id") != null && action == null
            ? dao.selectOne(StringUtils.toInt(request.getParameter("id"))) : null;
    boolean classifiedOnly = request.getParameter("classified") != null;
    String kw = request.getParameter("kw");
    kw = kw == null ? "" : kw.trim();
    if (!kw.isEmpty()) {
        dao.addKw(kw);
    }
    dao.page = Math.max(1, StringUtils.toInt(request.getParameter("page")));
    int count = classifiedOnly ? dao.selectClassifiedOnlyCount() : dao.selectCount();
    List<ClassifiedData> list = classifiedOnly ? dao.selectClassifiedOnly() : dao.selectList();
    String query = "kw=" + URLEncoder.encode(kw, "utf-8") + (classifiedOnly ? "&classified=1" : "") + "&";
    ClassifiedStatsData stats = dao.getStats();
%>
<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>Auto-classified domains</title></head>
<body>
<p><a href="admin.jsp">Menu</a></p>
<h1>Auto-classified domains</h1>
<p><%= h(message) %></p>
<table border="1">
<tr><th>Updated</th><th>Total</th><th>Classified</th><th>Unclassified</th><th>Errors</th><th>Hit %</th></tr>
<tr><td><%= h(stats.ctime) %></td><td><%= stats.totalCount %></td><td><%= stats.classifiedCount %></td><td><%= stats.unclassifiedCount %></td><td><%= stats.errorCount %></td><td><%= stats.hitPercentage %></td></tr>
</table>
<% if (one != null) { %>
<h2><%= h(one.domain) %></h2>
<table border="1">
<tr><td>Time</td><td><%= h(one.ctime) %></td></tr>
<tr><td>Last URL</td><td><%= h(one.lastUrl) %></td></tr>
<tr><td>Charset</td><td><%= h(one.charset) %></td></tr>
<tr><td>Title</td><td><%= h(one.title) %></td></tr>
<tr><td>Description</td><td><%= h(one.description) %></td></tr>
<tr><td>Keywords</td><td><%= h(one.keywords) %></td></tr>
<tr><td>Body text</td><td><%= h(one.bodyText) %></td></tr>
<tr><td>Reason</td><td><%= h(one.reason) %></td></tr>
<tr><td>Category</td><td><%= h(one.categoryName) %></td></tr>
<tr><td>Error</td><td><%= one.errFlag ? "yes" : "no" %></td></tr>
</table>
<% } %>
<form method="get">Domain, title or category <input type="text" name="kw" value="<%= h(kw) %>">
Classified only <input type="checkbox" name="classified" value="1"<%= classifiedOnly ? " checked" : "" %>>
<input type="submit" value="Search"></form>
<p><%= count %> rows, page <%= dao.page %>.
<% if (dao.page > 1) { %><a href="?<%= h(query) %>page=<%= dao.page - 1 %>">Previous</a><% } %>
<% if (dao.page * dao.limit < count) { %><a href="?<%= h(query) %>page=<%= dao.page + 1 %>">Next</a><% } %></p>
<table border="1">
<tr><th>Time</th><th>Domain</th><th>Title</th><th>Category</th><th>Error</th><th></th></tr>
<% for (ClassifiedData d : list) { %>
<tr><td><%= h(d.ctime) %></td><td><a href="?id=<%= d.id %>"><%= h(d.domain) %></a></td><td><%= h(d.title) %></td><td><%= h(d.categoryName) %></td><td><%= d.errFlag ? "yes" : "" %></td>
<td><form method="post"><input type="hidden" name="action" value="delete"><input type="hidden" name="id" value="<%= d.id %>"><input type="submit" value="Delete"></form></td></tr>
<% } %>
</table>
<form method="post"><input type="hidden" name="action" value="reclassify"><input type="submit" value="Reclassify all"></form>
<form method="post"><input type="hidden" name="action" value="deleteAll"><input type="submit" value="Delete all"></form>
</body>
</html>
