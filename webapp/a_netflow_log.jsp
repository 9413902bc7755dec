<%-- title: NetFlow log --%>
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
%>
<%
    request.setCharacterEncoding("utf-8");
    NetflowDao dao = new NetflowDao();
    dao.stime = p(request, "stime");
    dao.etime = p(request, "etime");
    dao.user = p(request, "user");
    dao.cltIp = p(request, "clt_ip");
    dao.srcIp = p(request, "src_ip");
    dao.dstIp = p(request, "dst_ip");
    dao.srcPort = StringUtils.toInt(request.getParameter("src_port"));
    dao.dstPort = StringUtils.toInt(request.getParameter("dst_port"));
    dao.protocol = StringUtils.toInt(request.getParameter("protocol"));
    dao.userSumFlag = request.getParameter("user_sum") != null;
    dao.initSearch();
    dao.page = Math.max(1, StringUtils.toInt(request.getParameter("page")));
    int count = dao.selectCount();
    StringBuilder query = new StringBuilder("stime=" + URLEncoder.encode(dao.getStime(), "utf-8") + "&etime="
            + URLEncoder.encode(dao.getEtime(), "utf-8") + "&");
    for (String name : new String[] { "user", "clt_ip", "src_ip", "dst_ip", "src_port", "dst_port", "protocol" }) {
        query.append(name).append('=').append(URLEncoder.encode(p(request, name), "utf-8")).append('&');
    }
    query.append(dao.userSumFlag ? "user_sum=1&" : "");
%>
<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>NetFlow log</title></head>
<body>
<p><a href="admin.jsp">Menu</a></p>
<h1>NetFlow log</h1>
<form method="get">
<table>
<tr><td>From / to (<%= h(DateFormatter.getDisplayFormat(true)) %>)</td><td><input type="text" name="stime" value="<%= h(dao.getStime()) %>"> - <input type="text" name="etime" value="<%= h(dao.getEtime()) %>"></td></tr>
<tr><td>User</td><td><input type="text" name="user" value="<%= h(dao.user) %>"></td></tr>
<tr><td>Client IP</td><td><input type="text" name="clt_ip" value="<%= h(dao.cltIp) %>"></td></tr>
<tr><td>Source IP / port</td><td><input type="text" name="src_ip" value="<%= h(dao.srcIp) %>"> <input type="text" name="src_port" value="<%= dao.srcPort > 0 ? dao.srcPort : "" %>"></td></tr>
<tr><td>Destination IP / port</td><td><input type="text" name="dst_ip" value="<%= h(dao.dstIp) %>"> <input type="text" name="dst_port" value="<%= dao.dstPort > 0 ? dao.dstPort : "" %>"></td></tr>
<tr><td>Protocol</td><td><select name="protocol"><% for (Map.Entry<String, String> e : dao.getProtoMap().entrySet()) { %><option value="<%= e.getKey() %>"<%= e.getKey().equals(String.valueOf(dao.protocol)) ? " selected" : "" %>><%= e.getValue() %></option><% } %></select></td></tr>
<tr><td>Total per user</td><td><input type="checkbox" name="user_sum" value="1"<%= dao.userSumFlag ? " checked" : "" %>></td></tr>
</table>
<input type="submit" value="Search"></form>
<p><%= count %> rows, page <%= dao.page %>.
<% if (dao.page > 1) { %><a href="?<%= query %>page=<%= dao.page - 1 %>">Previous</a><% } %>
<% if (dao.page * dao.limit < count) { %><a href="?<%= query %>page=<%= dao.page + 1 %>">Next</a><% } %></p>
<table border="1">
<% if (dao.userSumFlag) { %>
<tr><th>Until</th><th>User</th><th>Bytes</th></tr>
<% for (NetflowData d : dao.selectList()) { %>
<tr><td><%= h(DateFormatter.toDisplay(d.ctime)) %></td><td><%= h(d.user) %></td><td><%= d.size %></td></tr>
<% } %>
<% } else { %>
<tr><th>Time</th><th>User</th><th>Client IP</th><th>Source</th><th>Destination</th><th>Protocol</th><th>Bytes</th></tr>
<% for (NetflowData d : dao.selectList()) { %>
<tr><td><%= h(DateFormatter.toDisplay(d.ctime)) %></td><td><%= h(d.user) %></td><td><%= h(d.cltIp) %></td>
<td><%= h(d.srcIp) %>:<%= d.srcPort %></td><td><%= h(d.dstIp) %>:<%= d.dstPort %></td><td><%= h(dao.getProtoMap().getOrDefault(String.valueOf(d.protocol), String.valueOf(d.protocol))) %></td><td><%= d.size %></td></tr>
<% } %>
<% } %>
</table>
</body>
</html>
