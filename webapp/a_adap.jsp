<%-- title: AD servers --%>
<%@ include file="/WEB-INF/auth.jspf" %>
<%@ page contentType="text/html; charset=utf-8" import="nxd.dao.*,nxd.data.*,dbutil.lib.StringUtils,org.apache.commons.lang3.StringEscapeUtils" %>
<%!
    static String h(Object o) {
        return o == null ? "" : StringEscapeUtils.escapeHtml4(o.toString());
    }

    static String text(String name, Object value) {
        return "<input type=\"text\" name=\"" + name + "\" value=\"" + h(value) + "\">";
    }

    static String check(String name, boolean value) {
        return "<input type=\"checkbox\" name=\"" + name + "\" value=\"1\"" + (value ? " checked" : "") + ">";
    }

    static String button(String action, int id, String label) {
        return "<form method=\"post\"><input type=\"hidden\" name=\"action\" value=\"" + action + "\">"
                + "<input type=\"hidden\" name=\"id\" value=\"" + id + "\"><input type=\"submit\" value=\"" + label + "\"></form>";
    }
%>
<%
    request.setCharacterEncoding("utf-8");
    AdapDao dao = new AdapDao();
    String message = "";
    String action = request.getParameter("action");
    int id = StringUtils.toInt(request.getParameter("id"));
    if ("POST".equals(request.getMethod()) && action != null) {
        AdapData d = "save".equals(action) ? dao.selectOne(id) : new AdapData();
        if (d == null) {
            message = "No such server.";
        } else if ("add".equals(action) || "save".equals(action)) {
            d.host = request.getParameter("host");
            d.admin = request.getParameter("admin");
            String passwd = request.getParameter("passwd");
            if (!"save".equals(action) || !passwd.isEmpty()) {
                d.passwd = passwd;
            }
            d.basedn = request.getParameter("basedn");
            d.domain = request.getParameter("domain");
            d.period = StringUtils.toInt(request.getParameter("period"));
            d.dnsIp = request.getParameter("dns_ip");
            if ("save".equals(action)) {
                d.followReferral = request.getParameter("follow_referral") != null;
                d.excludeKeyword = request.getParameter("exclude_keyword");
                d.excludeEmptyGroup = request.getParameter("exclude_empty_group") != null;
                d.dnsTimeout = StringUtils.toInt(request.getParameter("dns_timeout"));
                d.dnsLoadBalance = request.getParameter("dns_load_balance") != null;
                d.useSsl = request.getParameter("use_ssl") != null;
                d.port = StringUtils.toInt(request.getParameter("port"));
                d.sslCertificateCn = request.getParameter("ssl_certificate_cn");
                d.userFilter = request.getParameter("user_filter");
                d.grpFilter = request.getParameter("grp_filter");
                message = dao.update(d) ? "Saved." : "Not saved: host must be an IP, admin and base DN are required.";
            } else {
                message = dao.insert(d) ? "Added." : "Not added: host must be an IP, admin and base DN are required.";
            }
        } else if ("delete".equals(action)) {
            message = dao.delete(id) ? "Deleted." : "Not deleted (see the log).";
        } else if ("test".equals(action)) {
            try {
                dao.test(id);
                message = "Connected.";
            } catch (Exception e) {
                message = "Test failed: " + e.getMessage();
            }
        } else if ("import".equals(action)) {
            String result = dao.importLdap(id);
            message = result == null ? "Import failed (see the log)." : "Imported: " + result;
        }
    }
    AdapData edit = "edit".equals(action) ? dao.selectOne(id) : null;
%>
<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>AD servers</title></head>
<body>
<p><a href="admin.jsp">Menu</a></p>
<h1>Active Directory servers</h1>
<p><%= h(message) %></p>
<% if (edit != null) { %>
<h2>Edit</h2>
<form method="post"><input type="hidden" name="action" value="save"><input type="hidden" name="id" value="<%= edit.id %>">
<table>
<tr><td>Host IP</td><td><%= text("host", edit.host) %></td></tr>
<tr><td>Port (0: default)</td><td><%= text("port", edit.port) %></td></tr>
<tr><td>Use SSL</td><td><%= check("use_ssl", edit.useSsl) %></td></tr>
<tr><td>SSL certificate CN</td><td><%= text("ssl_certificate_cn", edit.sslCertificateCn) %></td></tr>
<tr><td>Admin</td><td><%= text("admin", edit.admin) %></td></tr>
<tr><td>Password (empty: unchanged)</td><td><input type="password" name="passwd"></td></tr>
<tr><td>Base DN</td><td><%= text("basedn", edit.basedn) %></td></tr>
<tr><td>Domain</td><td><%= text("domain", edit.domain) %></td></tr>
<tr><td>Import period (minutes, 0: off)</td><td><%= text("period", edit.period) %></td></tr>
<tr><td>Follow referral</td><td><%= check("follow_referral", edit.followReferral) %></td></tr>
<tr><td>Exclude keyword</td><td><%= text("exclude_keyword", edit.excludeKeyword) %></td></tr>
<tr><td>Exclude empty groups</td><td><%= check("exclude_empty_group", edit.excludeEmptyGroup) %></td></tr>
<tr><td>DNS servers of the domain</td><td><%= text("dns_ip", edit.dnsIp) %></td></tr>
<tr><td>DNS timeout</td><td><%= text("dns_timeout", edit.dnsTimeout) %></td></tr>
<tr><td>DNS load balance</td><td><%= check("dns_load_balance", edit.dnsLoadBalance) %></td></tr>
<tr><td>User filter</td><td><%= text("user_filter", edit.userFilter) %></td></tr>
<tr><td>Group filter</td><td><%= text("grp_filter", edit.grpFilter) %></td></tr>
</table>
<input type="submit" value="Save"></form>
<% } %>
<p><%= dao.selectCount() %> servers.</p>
<table border="1">
<tr><th>Host</th><th>Admin</th><th>Base DN</th><th>Domain</th><th>Period</th><th></th><th></th><th></th><th></th></tr>
<% for (LdapData d : dao.selectList()) { %>
<tr><td><%= h(d.host) %></td><td><%= h(d.admin) %></td><td><%= h(d.basedn) %></td><td><%= h(d.domain) %></td><td><%= d.period %></td>
<td><a href="?action=edit&amp;id=<%= d.id %>">Edit</a></td><td><%= button("test", d.id, "Test") %></td>
<td><%= button("import", d.id, "Import") %></td><td><%= button("delete", d.id, "Delete") %></td></tr>
<% } %>
</table>
<h2>Add</h2>
<form method="post"><input type="hidden" name="action" value="add">
<table>
<tr><td>Host IP</td><td><%= text("host", "") %></td></tr>
<tr><td>Admin</td><td><%= text("admin", "") %></td></tr>
<tr><td>Password</td><td><input type="password" name="passwd"></td></tr>
<tr><td>Base DN</td><td><%= text("basedn", "") %></td></tr>
<tr><td>Domain</td><td><%= text("domain", "") %></td></tr>
<tr><td>Import period (minutes, 0: off)</td><td><%= text("period", 0) %></td></tr>
<tr><td>DNS servers of the domain</td><td><%= text("dns_ip", "") %></td></tr>
</table>
<input type="submit" value="Add"></form>
</body>
</html>
