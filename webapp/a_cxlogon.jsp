<%-- title: CX logon --%>
<%@ include file="/WEB-INF/auth.jspf" %>
<%@ page contentType="text/html; charset=utf-8" import="nxd.dao.*,nxd.data.*,dbutil.lib.StringUtils,org.apache.commons.lang3.StringEscapeUtils" %>
<%!
    static String h(Object o) {
        return o == null ? "" : StringEscapeUtils.escapeHtml4(o.toString());
    }
%>
<%
    request.setCharacterEncoding("utf-8");
    CxlogonDao dao = new CxlogonDao();
    String message = "";
    if ("POST".equals(request.getMethod())) {
        CxlogonData d = new CxlogonData();
        d.cxlogonGrpId = StringUtils.toInt(request.getParameter("cxlogon_grp_id"));
        d.cxlogonAddNew = request.getParameter("cxlogon_add_new") != null;
        message = dao.update(d) ? "Saved." : "Not saved.";
    }
    CxlogonData d = dao.selectOne();
    GroupDao groups = new GroupDao();
    groups.limit = 100000;
%>
<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>CX logon</title></head>
<body>
<p><a href="admin.jsp">Menu</a></p>
<h1>CX logon</h1>
<p><%= h(message) %></p>
<form method="post">
<table>
<tr><td>Add unknown users</td><td><input type="checkbox" name="cxlogon_add_new" value="1"<%= d.cxlogonAddNew ? " checked" : "" %>></td></tr>
<tr><td>Group of new users</td><td><select name="cxlogon_grp_id"><option value="0">None</option>
<% for (GroupData g : groups.selectList()) { %>
<option value="<%= g.id %>"<%= g.id == d.cxlogonGrpId ? " selected" : "" %>><%= h(g.name) %></option>
<% } %>
</select></td></tr>
</table>
<input type="submit" value="Save"></form>
</body>
</html>
