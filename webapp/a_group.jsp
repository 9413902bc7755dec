<%-- title: Groups --%>
<%@ include file="/WEB-INF/auth.jspf" %>
<%@ page contentType="text/html; charset=utf-8" import="java.util.*,java.net.URLEncoder,nxd.dao.*,nxd.data.*,dbutil.lib.StringUtils,org.apache.commons.lang3.StringEscapeUtils" %>
<%!
    static String h(Object o) {
        return o == null ? "" : StringEscapeUtils.escapeHtml4(o.toString());
    }

    /** A policy choice; "none" (0) first when the field may be empty. */
    static String policies(String name, Map<Integer, String> map, int selected, boolean none) {
        StringBuilder b = new StringBuilder("<select name=\"" + name + "\">");
        if (none) {
            b.append("<option value=\"0\">none</option>");
        }
        for (Map.Entry<Integer, String> e : map.entrySet()) {
            b.append("<option value=\"").append(e.getKey()).append('"').append(e.getKey() == selected ? " selected" : "")
                    .append('>').append(h(e.getValue())).append("</option>");
        }
        return b.append("</select>").toString();
    }
%>
<%
    request.setCharacterEncoding("utf-8");
    GroupDao dao = new GroupDao();
    String message = "";
    String action = request.getParameter("action");
    int id = StringUtils.toInt(request.getParameter("id"));
    if ("POST".equals(request.getMethod()) && action != null) {
        boolean ok = false;
        if ("add".equals(action)) {
            GroupData d = new GroupData();
            d.name = request.getParameter("name");
            d.description = request.getParameter("description");
            ok = dao.insert(d);
        } else if ("update".equals(action)) {
            GroupData d = dao.selectOne(id);
            d.description = request.getParameter("description");
            d.policyId = StringUtils.toInt(request.getParameter("policy_id"));
            d.ftPolicyId = StringUtils.toInt(request.getParameter("ft_policy_id"));
            d.ftStime = request.getParameter("ft_stime");
            d.ftEtime = request.getParameter("ft_etime");
            ok = dao.update(d);
        } else if ("delete".equals(action)) {
            ok = dao.delete(id);
            id = 0;
        } else if ("addUser".equals(action)) {
            String[] ids = request.getParameterValues("user_id");
            ok = ids != null && dao.addUser(id, ids);
        } else if ("delUser".equals(action)) {
            ok = dao.delUser(id, StringUtils.toInt(request.getParameter("user_id")));
        }
        message = ok ? "Done." : "Failed (see the log).";
    }
    GroupData one = id > 0 ? dao.selectOne(id) : null;
    Map<Integer, String> policyMap = dao.getPolicyIdNameMap();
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
<head><meta charset="utf-8"><title>Groups</title></head>
<body>
<p><a href="admin.jsp">Menu</a></p>
<h1>Groups</h1>
<p><%= h(message) %></p>
<% if (one != null) { %>
<h2>Group <%= h(one.name) %><%= one.ldapId > 0 ? " (LDAP)" : "" %></h2>
<form method="post"><input type="hidden" name="action" value="update"><input type="hidden" name="id" value="<%= one.id %>">
<table>
<tr><td>Description</td><td><input type="text" name="description" value="<%= h(one.description) %>"></td></tr>
<tr><td>Work-time policy</td><td><%= policies("policy_id", policyMap, one.policyId, false) %></td></tr>
<tr><td>Free-time policy</td><td><%= policies("ft_policy_id", policyMap, one.ftPolicyId, true) %></td></tr>
<tr><td>Free time (HHmm - HHmm)</td><td><input type="text" name="ft_stime" value="<%= h(one.ftStime) %>"> - <input type="text" name="ft_etime" value="<%= h(one.ftEtime) %>"></td></tr>
</table>
<input type="submit" value="Save"></form>
<h3>Members</h3>
<table border="1">
<% for (UserData u : one.userList) { %>
<tr><td><%= h(u.name) %></td><td><form method="post"><input type="hidden" name="action" value="delUser"><input type="hidden" name="id" value="<%= one.id %>"><input type="hidden" name="user_id" value="<%= u.id %>"><input type="submit" value="Remove"></form></td></tr>
<% } %>
</table>
<form method="post"><input type="hidden" name="action" value="addUser"><input type="hidden" name="id" value="<%= one.id %>">
<select name="user_id" multiple size="5">
<% for (GroupUserRelationData r : one.groupUserRelationList) { %>
<option value="<%= r.userId %>"><%= h(r.userName) %><%= h(r.groupName).isEmpty() ? "" : " (" + h(r.groupName) + ")" %></option>
<% } %>
</select> <input type="submit" value="Add users"></form>
<% if (!one.groupList.isEmpty()) { %>
<p>Child groups: <% for (GroupData c : one.groupList) { %><%= h(c.name) %> <% } %></p>
<% } %>
<% } %>
<h2>Add a group</h2>
<form method="post"><input type="hidden" name="action" value="add">
Name <input type="text" name="name"> Description <input type="text" name="description"> <input type="submit" value="Add"></form>
<h2>Groups</h2>
<form method="get">Name or description <input type="text" name="kw" value="<%= h(kw) %>"> <input type="submit" value="Search"></form>
<p><%= count %> rows, page <%= dao.page %>.
<% if (dao.page > 1) { %><a href="?<%= query %>page=<%= dao.page - 1 %>">Previous</a><% } %>
<% if (dao.page * dao.limit < count) { %><a href="?<%= query %>page=<%= dao.page + 1 %>">Next</a><% } %></p>
<table border="1">
<tr><th>Name</th><th>Description</th><th>Policy</th><th>Free-time policy</th><th>Members</th><th></th></tr>
<% for (GroupData d : dao.selectList()) { %>
<tr><td><a href="?id=<%= d.id %>"><%= h(d.name) %></a></td><td><%= h(d.description) %></td><td><%= h(d.policyName) %></td><td><%= h(d.ftPolicyName) %></td><td><%= d.userList.size() %></td>
<td><form method="post"><input type="hidden" name="action" value="delete"><input type="hidden" name="id" value="<%= d.id %>"><input type="submit" value="Delete"></form></td></tr>
<% } %>
</table>
</body>
</html>
