<%-- title: Login requests --%>
<%@ include file="/WEB-INF/auth.jspf" %>
<%@ page contentType="text/html; charset=utf-8" import="java.util.*,java.net.URLEncoder,nxd.dao.*,nxd.data.*,nxd.util.DateFormatter,dbutil.lib.StringUtils,org.apache.commons.lang3.StringEscapeUtils" %>
<%!
    static String h(Object o) {
        return o == null ? "" : StringEscapeUtils.escapeHtml4(o.toString());
    }

    static String options(Map<Integer, String> map, boolean none) {
        StringBuilder b = new StringBuilder(none ? "<option value=\"0\">none</option>" : "");
        for (Map.Entry<Integer, String> e : map.entrySet()) {
            b.append("<option value=\"").append(e.getKey()).append("\">").append(h(e.getValue())).append("</option>");
        }
        return b.toString();
    }
%>
<%
    request.setCharacterEncoding("utf-8");
    LoginRequestDao dao = new LoginRequestDao();
    String message = "";
    if ("POST".equals(request.getMethod()) && "approve".equals(request.getParameter("action"))) {
        LoginRequestData d = new LoginRequestData();
        d.id = StringUtils.toInt(request.getParameter("id"));
        d.uname = request.getParameter("uname");
        d.policyId = StringUtils.toInt(request.getParameter("policy_id"));
        d.ftPolicyId = StringUtils.toInt(request.getParameter("ft_policy_id"));
        d.grpId = StringUtils.toInt(request.getParameter("grp_id"));
        message = dao.approve(d) ? "Approved: user " + d.uname + " created." : "Failed: the user may exist already (see the log).";
    }
    Map<Integer, String> groups = new LinkedHashMap<>();
    for (GroupData g : UserDao.getAvailGroups(0)) {
        groups.put(g.id, g.name);
    }
    String policyOptions = options(dao.getPolicyIdNameMap(), false);
    String ftPolicyOptions = options(dao.getPolicyIdNameMap(), true);
    String groupOptions = options(groups, true);
    String kw = request.getParameter("kw");
    kw = kw == null ? "" : kw.trim();
    if (!kw.isEmpty()) {
        dao.addKw(kw);
    }
    dao.page = Math.max(1, StringUtils.toInt(request.getParameter("page")));
    int count = dao.selectCount();
    String query = "kw=" + URLEncoder.encode(kw, "utf-8") + "&";
%>
<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>Login requests</title></head>
<body>
<p><a href="admin.jsp">Menu</a></p>
<h1>Login requests</h1>
<p><%= h(message) %></p>
<form method="get">User or client IP <input type="text" name="kw" value="<%= h(kw) %>"> <input type="submit" value="Search"></form>
<p><%= count %> rows, page <%= dao.page %>.
<% if (dao.page > 1) { %><a href="?<%= query %>page=<%= dao.page - 1 %>">Previous</a><% } %>
<% if (dao.page * dao.limit < count) { %><a href="?<%= query %>page=<%= dao.page + 1 %>">Next</a><% } %></p>
<table border="1">
<tr><th>Time</th><th>User</th><th>Client IP</th><th>OS</th><th>Approve as a user with</th></tr>
<% for (LoginRequestData d : dao.selectList()) { %>
<tr><td><%= h(DateFormatter.toDisplay(d.ctime)) %></td><td><%= h(d.uname) %></td><td><%= h(d.cltIp) %></td><td><%= h(d.osname) %></td>
<td><form method="post"><input type="hidden" name="action" value="approve"><input type="hidden" name="id" value="<%= d.id %>"><input type="hidden" name="uname" value="<%= h(d.uname) %>">
Policy <select name="policy_id"><%= policyOptions %></select> Free-time <select name="ft_policy_id"><%= ftPolicyOptions %></select>
Group <select name="grp_id"><%= groupOptions %></select> <input type="submit" value="Approve"></form></td></tr>
<% } %>
</table>
</body>
</html>
