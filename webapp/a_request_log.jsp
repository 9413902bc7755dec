<%-- title: DNS request log --%>
<%@ include file="/WEB-INF/auth.jspf" %>
<%@ page contentType="text/html; charset=utf-8" import="java.util.*,java.nio.file.*,java.net.URLEncoder,admin.AppPaths,nxd.dao.*,nxd.data.*,nxd.util.DateFormatter,dbutil.lib.StringUtils,org.apache.commons.lang3.StringEscapeUtils" %>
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
    RequestDao dao = new RequestDao();
    dao.stime = p(request, "stime");
    dao.etime = p(request, "etime");
    dao.domain = p(request, "domain");
    dao.user = p(request, "user");
    dao.grp = p(request, "grp");
    dao.cltIp = p(request, "clt_ip");
    dao.policy = p(request, "policy");
    dao.category = p(request, "category");
    dao.blockFlag = request.getParameter("block_flag") != null;
    if ("export".equals(request.getParameter("action"))) {
        dao.limit = 100000;
        if (dao.writeCsvFile("request-log.csv")) {
            response.setContentType("text/csv; charset=utf-8");
            response.setHeader("Content-Disposition", "attachment; filename=\"request-log.csv\"");
            out.clear();
            out.write(new String(Files.readAllBytes(Paths.get(AppPaths.workDir, "request-log.csv")), "utf-8"));
            return;
        }
    }
    dao.page = Math.max(1, StringUtils.toInt(request.getParameter("page")));
    int count = dao.selectCount();
    List<RequestData> rows = dao.selectList();
    StringBuilder query = new StringBuilder();
    for (String name : new String[] { "domain", "user", "grp", "clt_ip", "policy", "category" }) {
        query.append(name).append('=').append(URLEncoder.encode(p(request, name), "utf-8")).append('&');
    }
    query.append("stime=").append(URLEncoder.encode(dao.getStime(), "utf-8")).append("&etime=")
            .append(URLEncoder.encode(dao.getEtime(), "utf-8")).append(dao.blockFlag ? "&block_flag=1&" : "&");
%>
<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>DNS request log</title></head>
<body>
<p><a href="admin.jsp">Menu</a></p>
<h1>DNS request log</h1>
<form method="get">
<table>
<tr><td>From / to (<%= h(DateFormatter.getDisplayFormat(true)) %>)</td><td><input type="text" name="stime" value="<%= h(dao.getStime()) %>"> - <input type="text" name="etime" value="<%= h(dao.getEtime()) %>"></td></tr>
<tr><td>Domain</td><td><input type="text" name="domain" value="<%= h(dao.domain) %>"></td></tr>
<tr><td>User</td><td><input type="text" name="user" value="<%= h(dao.user) %>"></td></tr>
<tr><td>Group</td><td><input type="text" name="grp" value="<%= h(dao.grp) %>"></td></tr>
<tr><td>Client IP</td><td><input type="text" name="clt_ip" value="<%= h(dao.cltIp) %>"></td></tr>
<tr><td>Policy</td><td><input type="text" name="policy" value="<%= h(dao.policy) %>"></td></tr>
<tr><td>Category</td><td><input type="text" name="category" value="<%= h(dao.category) %>"></td></tr>
<tr><td>Blocked only</td><td><input type="checkbox" name="block_flag" value="1"<%= dao.blockFlag ? " checked" : "" %>></td></tr>
</table>
<input type="submit" value="Search"></form>
<p><%= count %> requests, page <%= dao.page %>.
<% if (dao.page > 1) { %><a href="?<%= query %>page=<%= dao.page - 1 %>">Previous</a><% } %>
<% if (rows.size() == dao.limit) { %><a href="?<%= query %>page=<%= dao.page + 1 %>">Next</a><% } %>
<a href="?<%= query %>action=export">Export CSV</a></p>
<table border="1">
<tr><th>Time</th><th>Block</th><th>Count</th><th>Type</th><th>Domain</th><th>User</th><th>Client IP</th><th>Group</th><th>Policy</th><th>Category</th><th>Reason</th></tr>
<% for (RequestData d : rows) { %>
<tr><td><%= h(DateFormatter.toDisplay(d.ctime)) %></td><td><%= d.blockFlag == 1 ? "Y" : "" %></td><td><%= d.cnt %></td><td><%= h(d.getTypeCode()) %></td>
<td><%= h(d.domain) %></td><td><%= h(d.user) %></td><td><%= h(d.cltIp) %></td><td><%= h(d.grp) %></td><td><%= h(d.policy) %></td><td><%= h(d.category) %></td>
<td><%= h(StringUtils.isEmpty(d.detail) ? d.getReason() : d.detail) %></td></tr>
<% } %>
</table>
</body>
</html>
