<%-- title: Dashboard --%>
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
    ServerInfoDao info = new ServerInfoDao();
    H2ReportDao dao = new H2ReportDao();
    ReportStatsData stats = dao.getStats();
    ReportChartData trend = dao.getRequestTrend();
    ReportChartData domains = dao.getDomainTop(10);
    ReportChartData categories = dao.getCategoryTop(10);
%>
<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>Dashboard</title></head>
<body>
<p><a href="admin.jsp">Menu</a></p>
<h1><%= h(GlobalDao.getNxName()) %> <%= h(GlobalDao.getNxVersion()) %></h1>
<p><%= h(GlobalDao.getNxCompany()) %>, <a href="<%= h(GlobalDao.getNxHomepage()) %>"><%= h(GlobalDao.getNxHomepage()) %></a>, <%= h(GlobalDao.getNxEmail()) %></p>
<% if (GlobalDao.hasNewVersion()) { %>
<p>New version <%= h(GlobalDao.getNewVersion()) %>: <%= h(GlobalDao.getNewMessage()) %></p>
<% } %>
<table border="1">
<tr><td>Cluster mode</td><td><%= GlobalDao.getClusterMode() %><%= GlobalDao.isMasterNode() ? " (master)" : "" %></td></tr>
<tr><td>Demo mode</td><td><%= GlobalDao.getDemoFlag() ? "yes" : "no" %></td></tr>
<tr><td>Started</td><td><%= h(new Date(info.getStartTime() * 1000L)) %></td></tr>
<tr><td>Uptime (seconds)</td><td><%= info.getUptime() %></td></tr>
<tr><td>Last load</td><td><%= info.getLastLoad() == 0 ? "" : h(new Date(info.getLastLoad() * 1000L)) %></td></tr>
</table>
<h2>Last two hours (<%= h(dao.getStime()) %> - <%= h(dao.getEtime()) %>)</h2>
<table border="1">
<tr><th>Requests</th><th>Request rows</th><th>Blocked</th><th>Block rows</th><th>Domains</th><th>Users</th><th>Client IPs</th></tr>
<tr><td><%= stats.reqSum %></td><td><%= stats.reqCnt %></td><td><%= stats.blockSum %></td><td><%= stats.blockCnt %></td><td><%= stats.domainCnt %></td><td><%= stats.userCnt %></td><td><%= stats.cltIpCnt %></td></tr>
</table>
<%= table("Requests per 5 minutes", trend.chart1) %>
<%= table("Blocked per 5 minutes", trend.chart2) %>
<%= table("Top domains", domains.chart1) %>
<%= table("Top blocked domains", domains.chart2) %>
<%= table("Top categories", categories.chart1) %>
<%= table("Top blocked categories", categories.chart2) %>
</body>
</html>
