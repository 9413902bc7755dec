<%-- title: Agent signal log --%>
<%@ include file="/WEB-INF/auth.jspf" %>
<%@ page contentType="text/html; charset=utf-8" import="java.util.*,java.net.URLEncoder,nxd.dao.*,nxd.data.*,nxd.util.DateFormatter,dbutil.lib.StringUtils,org.apache.commons.lang3.StringEscapeUtils" %>
<%!
    static String h(Object o) {
        return o == null ? "" : StringEscapeUtils.escapeHtml4(o.toString());
    }

    static String p(HttpServletRequest request, String name) {
        String v = request.getParameter(name);
        return v == null ? "" : v.trim();
    }

    static final String[] SIGNALS = { "ping", "start", "stop", "switch", "ipupdate" };
%>
<%
    request.setCharacterEncoding("utf-8");
    SignalDao dao = new SignalDao();
    dao.stime = p(request, "stime");
    dao.etime = p(request, "etime");
    dao.user = p(request, "user");
    dao.cltIp = p(request, "clt_ip");
    dao.signalPing = request.getParameter("ping") != null;
    dao.signalStart = request.getParameter("start") != null;
    dao.signalStop = request.getParameter("stop") != null;
    dao.signalSwitch = request.getParameter("switch") != null;
    dao.signalIpupdate = request.getParameter("ipupdate") != null;
    dao.initSearch();
    dao.page = Math.max(1, StringUtils.toInt(request.getParameter("page")));
    int count = dao.selectCount();
    boolean[] on = { dao.signalPing, dao.signalStart, dao.signalStop, dao.signalSwitch, dao.signalIpupdate };
    StringBuilder query = new StringBuilder("stime=" + URLEncoder.encode(dao.getStime(), "utf-8") + "&etime="
            + URLEncoder.encode(dao.getEtime(), "utf-8") + "&user=" + URLEncoder.encode(dao.user, "utf-8") + "&clt_ip="
            + URLEncoder.encode(dao.cltIp, "utf-8") + "&");
    for (int i = 0; i < SIGNALS.length; i++) {
        query.append(on[i] ? SIGNALS[i] + "=1&" : "");
    }
%>
<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>Agent signal log</title></head>
<body>
<p><a href="admin.jsp">Menu</a></p>
<h1>Agent signal log</h1>
<form method="get">
<table>
<tr><td>From / to (<%= h(DateFormatter.getDisplayFormat(true)) %>)</td><td><input type="text" name="stime" value="<%= h(dao.getStime()) %>"> - <input type="text" name="etime" value="<%= h(dao.getEtime()) %>"></td></tr>
<tr><td>User</td><td><input type="text" name="user" value="<%= h(dao.user) %>"></td></tr>
<tr><td>Client IP</td><td><input type="text" name="clt_ip" value="<%= h(dao.cltIp) %>"></td></tr>
<tr><td>Signals</td><td><% for (int i = 0; i < SIGNALS.length; i++) { %><label><input type="checkbox" name="<%= SIGNALS[i] %>" value="1"<%= on[i] ? " checked" : "" %>> <%= SIGNALS[i].toUpperCase() %></label> <% } %></td></tr>
</table>
<input type="submit" value="Search"></form>
<p><%= count %> rows, page <%= dao.page %>.
<% if (dao.page > 1) { %><a href="?<%= query %>page=<%= dao.page - 1 %>">Previous</a><% } %>
<% if (dao.page * dao.limit < count) { %><a href="?<%= query %>page=<%= dao.page + 1 %>">Next</a><% } %></p>
<table border="1">
<tr><th>Time</th><th>Signal</th><th>User</th><th>Client IP</th></tr>
<% for (SignalData d : dao.selectList()) { %>
<tr><td><%= h(DateFormatter.toDisplay(d.ctime)) %></td><td><%= h(d.signal) %></td><td><%= h(d.user) %></td><td><%= h(d.cltIp) %></td></tr>
<% } %>
</table>
</body>
</html>
