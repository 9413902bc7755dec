<%-- title: Admin activity log --%>
<%@ include file="/WEB-INF/auth.jspf" %>
<%@ page contentType="text/html; charset=utf-8" import="java.net.URLEncoder,nxd.dao.*,nxd.data.*,dbutil.lib.StringUtils,org.apache.commons.lang3.StringEscapeUtils" %>
<%!
    static String h(Object o) {
        return o == null ? "" : StringEscapeUtils.escapeHtml4(o.toString());
    }

    static String param(HttpServletRequest request, String name) {
        String v = request.getParameter(name);
        return v == null ? "" : v.trim();
    }
%>
<%
    request.setCharacterEncoding("utf-8");
    AdminActivityDao dao = new AdminActivityDao();
    dao.stime = param(request, "stime");
    dao.etime = param(request, "etime");
    dao.uname = param(request, "uname");
    dao.cltIp = param(request, "clt_ip");
    dao.upage = param(request, "upage");
    dao.action = param(request, "action");
    dao.page = Math.max(1, StringUtils.toInt(request.getParameter("page")));
    int count = dao.selectCount();
    String query = "";
    for (String name : new String[] { "stime", "etime", "uname", "clt_ip", "upage", "action" }) {
        query += name + "=" + URLEncoder.encode(param(request, name), "utf-8") + "&";
    }
%>
<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>Admin activity</title></head>
<body>
<p><a href="admin.jsp">Menu</a></p>
<h1>Admin activity</h1>
<form method="get">
From <input type="text" name="stime" value="<%= h(dao.getStime()) %>">
to <input type="text" name="etime" value="<%= h(dao.getEtime()) %>">
Admin <input type="text" name="uname" value="<%= h(dao.uname) %>">
Client IP <input type="text" name="clt_ip" value="<%= h(dao.cltIp) %>">
Page <input type="text" name="upage" value="<%= h(dao.upage) %>">
Action <input type="text" name="action" value="<%= h(dao.action) %>">
<input type="submit" value="Search"></form>
<p><%= count %> rows, page <%= dao.page %>.
<% if (dao.page > 1) { %><a href="?<%= h(query) %>page=<%= dao.page - 1 %>">Previous</a><% } %>
<% if (dao.page * dao.limit < count) { %><a href="?<%= h(query) %>page=<%= dao.page + 1 %>">Next</a><% } %></p>
<table border="1">
<tr><th>Time</th><th>Admin</th><th>Client IP</th><th>Page</th><th>Action</th></tr>
<% for (AdminActivityData d : dao.selectList()) { %>
<tr><td><%= h(nxd.util.DateFormatter.toDisplay(d.ctime)) %></td><td><%= h(d.uname) %></td><td><%= h(d.cltIp) %></td><td><%= h(d.upage) %></td><td><%= h(d.action) %></td></tr>
<% } %>
</table>
</body>
</html>
