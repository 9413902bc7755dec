<%-- title: Free time --%>
<%@ include file="/WEB-INF/auth.jspf" %>
<%@ page contentType="text/html; charset=utf-8" import="java.util.*,nxd.dao.*,nxd.data.*,dbutil.lib.StringUtils,org.apache.commons.lang3.StringEscapeUtils" %>
<%!
    static String h(Object o) {
        return o == null ? "" : StringEscapeUtils.escapeHtml4(o.toString());
    }

    static final String[] DAYS = { "Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun" };
%>
<%
    request.setCharacterEncoding("utf-8");
    FreeTimeDao dao = new FreeTimeDao();
    String message = "";
    String action = request.getParameter("action");
    if ("POST".equals(request.getMethod()) && action != null) {
        boolean ok = false;
        if ("add".equals(action)) {
            FreeTimeData d = new FreeTimeData();
            d.stime = request.getParameter("stime");
            d.etime = request.getParameter("etime");
            d.wdayArr = request.getParameterValues("wday");
            d.description = request.getParameter("description");
            ok = dao.insert(d);
        } else if ("delete".equals(action)) {
            ok = dao.delete(StringUtils.toInt(request.getParameter("id")));
        }
        message = ok ? "Done." : "Failed (see the log).";
    }
%>
<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>Free time</title></head>
<body>
<p><a href="admin.jsp">Menu</a></p>
<h1>Free time (<%= dao.selectCount() %>)</h1>
<p><%= h(message) %></p>
<table border="1">
<tr><th>Start</th><th>End</th><th>Days</th><th>Description</th><th></th></tr>
<% for (FreeTimeData d : dao.selectList()) {
       StringBuilder days = new StringBuilder();
       for (String w : d.wday.split(",")) {
           int i = StringUtils.toInt(w);
           days.append(i >= 1 && i <= 7 ? DAYS[i - 1] : w).append(' ');
       } %>
<tr><td><%= h(d.stime) %></td><td><%= h(d.etime) %></td><td><%= h(days.toString().trim()) %></td><td><%= h(d.description) %></td>
<td><form method="post"><input type="hidden" name="action" value="delete"><input type="hidden" name="id" value="<%= d.id %>"><input type="submit" value="Delete"></form></td></tr>
<% } %>
</table>
<h2>Add</h2>
<form method="post"><input type="hidden" name="action" value="add">
Start (HHmm) <input type="text" name="stime"> End (HHmm) <input type="text" name="etime">
<% for (int i = 1; i <= 7; i++) { %><label><input type="checkbox" name="wday" value="<%= i %>"><%= DAYS[i - 1] %></label> <% } %>
Description <input type="text" name="description">
<input type="submit" value="Add"></form>
</body>
</html>
