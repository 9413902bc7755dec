<%-- title: RADIUS --%>
<%@ include file="/WEB-INF/auth.jspf" %>
<%@ page contentType="text/html; charset=utf-8" import="nxd.dao.*,nxd.data.*,dbutil.lib.StringUtils,org.apache.commons.lang3.StringEscapeUtils" %>
<%!
    static String h(Object o) {
        return o == null ? "" : StringEscapeUtils.escapeHtml4(o.toString());
    }

    static String text(String name, Object value) {
        return "<input type=\"text\" name=\"" + name + "\" value=\"" + h(value) + "\">";
    }

    static String check(String name, boolean value) {
        return "<input type=\"checkbox\" name=\"" + name + "\" value=\"1\"" + (value ? " checked" : "") + ">";
    }
%>
<%
    request.setCharacterEncoding("utf-8");
    RadiusDao dao = new RadiusDao();
    String message = "";
    if ("POST".equals(request.getMethod()) && "save".equals(request.getParameter("action"))) {
        RadiusData d = new RadiusData();
        d.useRadius = request.getParameter("use_radius") != null;
        d.radiusAcctPort = StringUtils.toInt(request.getParameter("radius_acct_port"));
        d.radiusSharedSecret = request.getParameter("radius_shared_secret");
        d.radiusEnableLogout = request.getParameter("radius_enable_logout") != null;
        d.radiusLocalDomain = request.getParameter("radius_local_domain");
        d.radiusAddNew = request.getParameter("radius_add_new") != null;
        d.radiusGrpId = StringUtils.toInt(request.getParameter("radius_grp_id"));
        message = dao.update(d) ? "Saved." : "Not saved (see the log).";
    }
    RadiusData d = dao.selectOne();
%>
<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>RADIUS</title></head>
<body>
<p><a href="admin.jsp">Menu</a></p>
<h1>RADIUS accounting</h1>
<p><%= h(message) %></p>
<form method="post"><input type="hidden" name="action" value="save">
<table>
<tr><td>Use RADIUS</td><td><%= check("use_radius", d.useRadius) %></td></tr>
<tr><td>Accounting port</td><td><%= text("radius_acct_port", d.radiusAcctPort) %></td></tr>
<tr><td>Shared secret</td><td><%= text("radius_shared_secret", d.radiusSharedSecret) %></td></tr>
<tr><td>Logout on accounting stop</td><td><%= check("radius_enable_logout", d.radiusEnableLogout) %></td></tr>
<tr><td>Local domains (comma separated)</td><td><%= text("radius_local_domain", d.radiusLocalDomain) %></td></tr>
<tr><td>Add unknown users</td><td><%= check("radius_add_new", d.radiusAddNew) %></td></tr>
<tr><td>Group of added users</td><td><select name="radius_grp_id"><option value="0">none</option>
<% for (GroupData g : UserDao.getAvailGroups(0)) { %><option value="<%= g.id %>"<%= g.id == d.radiusGrpId ? " selected" : "" %>><%= h(g.name) %></option><% } %>
</select></td></tr>
</table>
<input type="submit" value="Save"></form>
</body>
</html>
