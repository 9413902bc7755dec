<%-- title: Reports (daily, weekly) --%>
<%@ include file="/WEB-INF/auth.jspf" %>
<%@ page contentType="text/html; charset=utf-8" import="java.util.*,nxd.dao.*,nxd.data.*,org.json.simple.parser.*,org.apache.commons.lang3.StringEscapeUtils" %>
<%!
    static String h(Object o) {
        return o == null ? "" : StringEscapeUtils.escapeHtml4(o.toString());
    }

    /** One chart's JSON (label to value, in order) as a two-column table. */
    static String table(String title, String json) {
        StringBuilder b = new StringBuilder("<table border=\"1\"><tr><th colspan=\"2\">" + h(title) + "</th></tr>");
        try {
            Map<?, ?> m = (Map<?, ?>) new JSONParser().parse(json, new ContainerFactory() {
                public Map createObjectContainer() {
                    return new LinkedHashMap();
                }

                public List creatArrayContainer() {
                    return new ArrayList();
                }
            });
            for (Map.Entry<?, ?> e : m.entrySet()) {
                b.append("<tr><td>").append(h(e.getKey())).append("</td><td>").append(h(e.getValue())).append("</td></tr>");
            }
        } catch (Exception e) {
            b.append("<tr><td colspan=\"2\">").append(h(json)).append("</td></tr>");
        }
        return b.append("</table>").toString();
    }
%>
<%
    request.setCharacterEncoding("utf-8");
    boolean weekly = "weekly".equals(request.getParameter("type"));
    String date = request.getParameter("date");
    String user = request.getParameter("user");
    date = date == null ? "" : date;
    user = user == null ? "" : user;
    String period;
    ReportStatsData stats;
    ReportChartData trend, domains, categories, users, cltIps;
    List<String> userList;
    if (weekly) {
        D7ReportDao dao = new D7ReportDao(date, user);
        period = dao.getStime() + " - " + dao.getEtime();
        date = dao.getStimeOld();
        stats = dao.getStats();
        trend = dao.getRequestTrend();
        domains = dao.getDomainTop(10);
        categories = dao.getCategoryTop(10);
        users = dao.getUserTop(10);
        cltIps = dao.getCltIpTop(10);
        userList = dao.getLogUserList();
    } else {
        D1ReportDao dao = new D1ReportDao(date, user);
        period = dao.getStime();
        date = dao.getStimeOld();
        stats = dao.getStats();
        trend = dao.getRequestTrend();
        domains = dao.getDomainTop(10);
        categories = dao.getCategoryTop(10);
        users = dao.getUserTop(10);
        cltIps = dao.getCltIpTop(10);
        userList = dao.getLogUserList();
    }
%>
<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>Reports</title></head>
<body>
<p><a href="admin.jsp">Menu</a></p>
<h1><%= weekly ? "Weekly" : "Daily" %> report: <%= h(period) %><%= user.isEmpty() ? "" : ", user " + h(user) %></h1>
<form method="get">
<select name="type"><option value="daily">Daily</option><option value="weekly"<%= weekly ? " selected" : "" %>>Weekly (7 days from)</option></select>
Date (yyyy/MM/dd) <input type="text" name="date" value="<%= h(date) %>">
User <select name="user"><option value="">All</option>
<% for (String u : userList) { %><option<%= u.equals(user) ? " selected" : "" %>><%= h(u) %></option><% } %>
</select>
<input type="submit" value="Show"></form>
<table border="1">
<tr><th>Requests</th><th>Request rows</th><th>Blocks</th><th>Block rows</th><th>Domains</th><th>Users</th><th>Client IPs</th></tr>
<tr><td><%= stats.reqSum %></td><td><%= stats.reqCnt %></td><td><%= stats.blockSum %></td><td><%= stats.blockCnt %></td>
<td><%= stats.domainCnt %></td><td><%= stats.userCnt %></td><td><%= stats.cltIpCnt %></td></tr>
</table>
<h2>Trend</h2>
<%= table("Requests", trend.chart1) %>
<%= table("Blocks", trend.chart2) %>
<h2>Top domains</h2>
<%= table("Requested", domains.chart1) %>
<%= table("Blocked", domains.chart2) %>
<h2>Top categories</h2>
<%= table("Requested", categories.chart1) %>
<%= table("Blocked", categories.chart2) %>
<h2>Top users</h2>
<%= table("Requested", users.chart1) %>
<%= table("Blocked", users.chart2) %>
<h2>Top client IPs</h2>
<%= table("Requested", cltIps.chart1) %>
<%= table("Blocked", cltIps.chart2) %>
</body>
</html>
