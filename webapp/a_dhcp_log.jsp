<%-- title: DHCP log --%>
<%@ include file="/WEB-INF/auth.jspf" %>
<%@ page contentType="text/html; charset=utf-8" import="java.util.*,java.net.URLEncoder,nxd.dao.*,app.dhcp.DhcpLogData,dbutil.lib.StringUtils,org.apache.commons.lang3.StringEscapeUtils" %>
<%!
    static String h(Object o) {
        return o == null ? "" : StringEscapeUtils.escapeHtml4(o.toString());
    }

    static String u(String s) throws java.io.UnsupportedEncodingException {
        return URLEncoder.encode(s == null ? "" : s, "utf-8");
    }
%>
<%
    request.setCharacterEncoding("utf-8");
    DhcpLogDao dao = new DhcpLogDao();
    String[] names = { "stime", "etime", "mac", "srcIp", "hostname", "leaseIp" };
    Map<String, String> p = new LinkedHashMap<>();
    for (String n : names) {
        String v = request.getParameter(n);
        p.put(n, v == null ? "" : v);
    }
    dao.stime = p.get("stime");
    dao.etime = p.get("etime");
    dao.mac = p.get("mac");
    dao.srcIp = p.get("srcIp");
    dao.hostname = p.get("hostname");
    dao.leaseIp = p.get("leaseIp");
    dao.page = Math.max(1, StringUtils.toInt(request.getParameter("page")));
    int count = dao.selectCount();
    List<DhcpLogData> rows = dao.selectList();
    p.put("stime", dao.getStime());
    p.put("etime", dao.getEtime());
    StringBuilder query = new StringBuilder();
    for (Map.Entry<String, String> e : p.entrySet()) {
        query.append(e.getKey()).append('=').append(u(e.getValue())).append('&');
    }
%>
<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>DHCP log</title></head>
<body>
<p><a href="admin.jsp">Menu</a></p>
<h1>DHCP log</h1>
<form method="get">
From <input type="text" name="stime" value="<%= h(p.get("stime")) %>">
To <input type="text" name="etime" value="<%= h(p.get("etime")) %>">
MAC <input type="text" name="mac" value="<%= h(p.get("mac")) %>">
Source IP <input type="text" name="srcIp" value="<%= h(p.get("srcIp")) %>">
Hostname <input type="text" name="hostname" value="<%= h(p.get("hostname")) %>">
Lease IP <input type="text" name="leaseIp" value="<%= h(p.get("leaseIp")) %>">
<input type="submit" value="Search"></form>
<p><%= count %> rows, page <%= dao.page %>.
<% if (dao.page > 1) { %><a href="?<%= query %>page=<%= dao.page - 1 %>">Previous</a><% } %>
<% if (dao.page * dao.limit < count) { %><a href="?<%= query %>page=<%= dao.page + 1 %>">Next</a><% } %></p>
<table border="1">
<tr><th>Time</th><th>Type</th><th>MAC</th><th>Source IP</th><th>Hostname</th><th>Lease IP</th><th>Count</th></tr>
<% for (DhcpLogData d : rows) { %>
<tr><td><%= h(nxd.util.DateFormatter.toDisplay(d.ctime)) %></td><td><%= d.type %></td><td><%= h(d.mac) %></td><td><%= h(d.srcIp) %></td>
<td><%= h(d.hostname) %></td><td><%= h(d.leaseIp) %></td><td><%= d.count %></td></tr>
<% } %>
</table>
</body>
</html>
