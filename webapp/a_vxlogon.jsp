<%-- title: VxLogon --%>
<%@ include file="/WEB-INF/auth.jspf" %>
<%@ page contentType="text/html; charset=utf-8" import="nxd.dao.*,nxd.data.*,org.apache.commons.lang3.StringEscapeUtils" %>
<%!
    static String h(Object o) {
        return o == null ? "" : StringEscapeUtils.escapeHtml4(o.toString());
    }
%>
<%
    request.setCharacterEncoding("utf-8");
    VxlogonDao dao = new VxlogonDao();
    String message = "";
    if ("POST".equals(request.getMethod()) && "save".equals(request.getParameter("action"))) {
        VxlogonData d = new VxlogonData();
        d.useVxlogon = request.getParameter("use_vxlogon") != null;
        d.logonDomain = request.getParameter("logon_domain");
        d.logoffDomain = request.getParameter("logoff_domain");
        message = dao.update(d) ? "Saved." : "Not saved: invalid logon or logoff domain.";
    }
    VxlogonData d = dao.selectOne();
%>
<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>VxLogon</title></head>
<body>
<p><a href="admin.jsp">Menu</a></p>
<h1>VxLogon</h1>
<p><%= h(message) %></p>
<form method="post"><input type="hidden" name="action" value="save">
<table>
<tr><td>Use VxLogon</td><td><input type="checkbox" name="use_vxlogon" value="1"<%= d.useVxlogon ? " checked" : "" %>></td></tr>
<tr><td>Logon domain</td><td><input type="text" name="logon_domain" value="<%= h(d.logonDomain) %>"></td></tr>
<tr><td>Logoff domain</td><td><input type="text" name="logoff_domain" value="<%= h(d.logoffDomain) %>"></td></tr>
</table>
<input type="submit" value="Save"></form>
</body>
</html>
