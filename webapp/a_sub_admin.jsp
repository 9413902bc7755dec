<%-- title: Sub-admins --%>
<%@ include file="/WEB-INF/auth.jspf" %>
<%@ page contentType="text/html; charset=utf-8" import="java.lang.reflect.Field,nxd.dao.*,nxd.data.*,dbutil.lib.StringUtils,org.apache.commons.lang3.StringEscapeUtils" %>
<%!
    static String h(Object o) {
        return o == null ? "" : StringEscapeUtils.escapeHtml4(o.toString());
    }

    /** The SubAdminData permission fields and their labels. */
    static final String[][] PERMS = { { "permDns", "DNS" }, { "permDhcp", "DHCP" }, { "permUser", "Users" },
            { "permPolicy", "Policies" }, { "permCategory", "Categories" }, { "permClassifier", "Classifier" },
            { "permWhitelist", "Whitelist" }, { "permLogging", "Logging" }, { "permReport", "Reports" },
            { "permDashboard", "Dashboard" }, { "permSystem", "System" } };

    static Field perm(String name) throws Exception {
        return SubAdminData.class.getField(name);
    }
%>
<%
    request.setCharacterEncoding("utf-8");
    SubAdminDao dao = new SubAdminDao();
    String message = "";
    String action = request.getParameter("action");
    int id = StringUtils.toInt(request.getParameter("id"));
    String passwd = request.getParameter("passwd");
    passwd = passwd == null ? "" : passwd;
    if ("POST".equals(request.getMethod()) && "add".equals(action)) {
        SubAdminData d = new SubAdminData();
        d.name = request.getParameter("name");
        d.description = request.getParameter("description");
        // insert gives the new sub-admin a random password; the one entered replaces it, so it is
        // checked as updateAdminPw checks it before anything is stored
        boolean ok = ParamTest.isValidPasswdLen(passwd) && ParamTest.isValidPasswdChar(passwd)
                && dao.insert(d) && dao.updateAdminPw(passwd, dao.selectOneByName(d.name).id);
        message = ok ? "Added." : "Not added: invalid or duplicate name, or invalid password.";
    } else if ("POST".equals(request.getMethod()) && "update".equals(action)) {
        SubAdminData d = dao.selectOne(id);
        d.description = request.getParameter("description");
        if (!passwd.isEmpty()) {
            d.passwd = passwd;
        }
        for (String[] p : PERMS) {
            perm(p[0]).setBoolean(d, request.getParameter(p[0]) != null);
        }
        message = dao.update(d) ? "Saved." : "Not saved: invalid password.";
    } else if ("POST".equals(request.getMethod()) && "delete".equals(action)) {
        message = dao.delete(id) ? "Deleted." : "Not deleted.";
        id = 0;
    }
    SubAdminData one = id > 0 ? dao.selectOne(id) : null;
%>
<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>Sub-admins</title></head>
<body>
<p><a href="admin.jsp">Menu</a></p>
<h1>Sub-admins</h1>
<p><%= h(message) %></p>
<% if (one != null) { %>
<h2>Sub-admin <%= h(one.name) %></h2>
<form method="post"><input type="hidden" name="action" value="update"><input type="hidden" name="id" value="<%= one.id %>">
<table>
<tr><td>New password (empty: unchanged)</td><td><input type="password" name="passwd"></td></tr>
<tr><td>Description</td><td><input type="text" name="description" value="<%= h(one.description) %>"></td></tr>
<% for (String[] p : PERMS) { %>
<tr><td><%= p[1] %></td><td><input type="checkbox" name="<%= p[0] %>" value="1"<%= perm(p[0]).getBoolean(one) ? " checked" : "" %>></td></tr>
<% } %>
</table>
<input type="submit" value="Save"></form>
<% } %>
<h2>Add a sub-admin</h2>
<form method="post"><input type="hidden" name="action" value="add">
Name <input type="text" name="name"> Password <input type="password" name="passwd"> Description <input type="text" name="description"> <input type="submit" value="Add"></form>
<h2>Sub-admins</h2>
<table border="1">
<tr><th>Name</th><th>Description</th><th>Permissions</th><th></th></tr>
<% for (SubAdminData d : dao.selectList()) { %>
<tr><td><a href="?id=<%= d.id %>"><%= h(d.name) %></a></td><td><%= h(d.description) %></td>
<td><% for (String[] p : PERMS) { %><%= perm(p[0]).getBoolean(d) ? p[1] + " " : "" %><% } %></td>
<td><form method="post"><input type="hidden" name="action" value="delete"><input type="hidden" name="id" value="<%= d.id %>"><input type="submit" value="Delete"></form></td></tr>
<% } %>
</table>
</body>
</html>
