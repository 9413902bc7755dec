<%-- title: Mobile config template --%>
<%@ include file="/WEB-INF/auth.jspf" %>
<%@ page contentType="text/html; charset=utf-8" import="nxd.dao.*,nxd.data.*,org.apache.commons.lang3.StringEscapeUtils" %>
<%!
    static String h(Object o) {
        return o == null ? "" : StringEscapeUtils.escapeHtml4(o.toString());
    }
%>
<%
    request.setCharacterEncoding("utf-8");
    MobileConfigDao dao = new MobileConfigDao();
    String message = "";
    String action = request.getParameter("action");
    if ("POST".equals(request.getMethod()) && "save".equals(action)) {
        MobileConfigData d = new MobileConfigData();
        d.template = request.getParameter("template");
        message = dao.update(d) ? "Saved." : "Not saved: at most 10000 characters once encoded.";
    } else if ("POST".equals(request.getMethod()) && "restore".equals(action)) {
        message = dao.restoreDefault() ? "Default restored." : "Not restored (see the log).";
    }
    MobileConfigData d = dao.selectOne();
%>
<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>Mobile config template</title></head>
<body>
<p><a href="admin.jsp">Menu</a></p>
<h1>Mobile config template</h1>
<p><%= h(message) %></p>
<p><%= "#{uname}, #{token} and #{uuid1} to #{uuid4}" %> are filled in for each user (Users page, "Mobile config file").</p>
<form method="post"><input type="hidden" name="action" value="save">
<textarea name="template" rows="30" cols="100"><%= h(d.template) %></textarea><br>
<input type="submit" value="Save"></form>
<form method="post"><input type="hidden" name="action" value="restore"><input type="submit" value="Restore the default"></form>
</body>
</html>
