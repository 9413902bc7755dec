<%-- title: Zone files --%>
<%@ include file="/WEB-INF/auth.jspf" %>
<%@ page contentType="text/html; charset=utf-8" import="nxd.dao.*,nxd.data.*,dbutil.lib.StringUtils,org.apache.commons.lang3.StringEscapeUtils" %>
<%!
    static String h(Object o) {
        return o == null ? "" : StringEscapeUtils.escapeHtml4(o.toString());
    }

    static String check(String name, boolean value) {
        return "<input type=\"checkbox\" name=\"" + name + "\" value=\"1\"" + (value ? " checked" : "") + ">";
    }
%>
<%
    request.setCharacterEncoding("utf-8");
    ZoneFileDao dao = new ZoneFileDao();
    String message = "";
    String action = request.getParameter("action");
    int id = StringUtils.toInt(request.getParameter("id"));
    ZoneFileData edited = null;
    if ("POST".equals(request.getMethod()) && action != null) {
        if ("add".equals(action)) {
            ZoneFileData d = new ZoneFileData();
            d.domain = request.getParameter("domain");
            d.description = request.getParameter("description");
            message = dao.insert(d) ? "Added from the template." : "Not added: no domain, or the zone exists already.";
        } else if ("delete".equals(action)) {
            message = dao.delete(id) ? "Deleted." : "Not deleted.";
            id = 0;
        } else if ("update".equals(action) || "test".equals(action)) {
            edited = dao.selectOne(id);
            edited.zone = request.getParameter("zone");
            edited.description = request.getParameter("description");
            edited.bypassAuth = request.getParameter("bypass_auth") != null;
            edited.bypassFilter = request.getParameter("bypass_filter") != null;
            edited.bypassLog = request.getParameter("bypass_log") != null;
            try {
                dao.testZone(edited);
                message = "The zone is valid.";
                if ("update".equals(action)) {
                    message = dao.update(edited) ? "Saved." : "Not saved (see the log).";
                    edited = null;
                }
            } catch (Exception e) {
                message = "Invalid zone, not saved: " + e.getMessage();
            }
        }
    }
    ZoneFileData one = edited != null ? edited : id > 0 ? dao.selectOne(id) : null;
%>
<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>Zone files</title></head>
<body>
<p><a href="admin.jsp">Menu</a></p>
<h1>Zone files</h1>
<p><%= h(message) %></p>
<% if (one != null) { %>
<h2>Zone <%= h(one.domain) %></h2>
<form method="post"><input type="hidden" name="id" value="<%= one.id %>">
<textarea name="zone" rows="20" cols="100"><%= h(one.zone) %></textarea>
<table>
<tr><td>Description</td><td><input type="text" name="description" value="<%= h(one.description) %>"></td></tr>
<tr><td>Bypass authentication</td><td><%= check("bypass_auth", one.bypassAuth) %></td></tr>
<tr><td>Bypass filtering</td><td><%= check("bypass_filter", one.bypassFilter) %></td></tr>
<tr><td>Bypass logging</td><td><%= check("bypass_log", one.bypassLog) %></td></tr>
</table>
<button type="submit" name="action" value="test">Test</button> <button type="submit" name="action" value="update">Save</button></form>
<% } %>
<h2>Add a zone</h2>
<form method="post"><input type="hidden" name="action" value="add">
Domain (a name ending in .arpa gets the reverse template) <input type="text" name="domain"> Description <input type="text" name="description"> <input type="submit" value="Add"></form>
<h2>Zones (<%= dao.selectCount() %>)</h2>
<table border="1">
<tr><th>Domain</th><th>Description</th><th>Bypass</th><th></th></tr>
<% for (ZoneFileData d : dao.selectList()) { %>
<tr><td><a href="?id=<%= d.id %>"><%= h(d.domain) %></a></td><td><%= h(d.description) %></td>
<td><%= d.bypassAuth ? "auth " : "" %><%= d.bypassFilter ? "filter " : "" %><%= d.bypassLog ? "log" : "" %></td>
<td><form method="post"><input type="hidden" name="action" value="delete"><input type="hidden" name="id" value="<%= d.id %>"><input type="submit" value="Delete"></form></td></tr>
<% } %>
</table>
</body>
</html>
