<%-- title: LDAP --%>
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
%>
<%
    request.setCharacterEncoding("utf-8");
    LdapDao dao = new LdapDao();
    String message = "";
    String action = request.getParameter("action");
    int id = StringUtils.toInt(request.getParameter("id"));
    if ("POST".equals(request.getMethod()) && action != null) {
        if ("add".equals(action) || "update".equals(action)) {
            LdapData d = id > 0 ? dao.selectOne(id) : new LdapData();
            d.host = request.getParameter("host");
            d.port = StringUtils.toInt(request.getParameter("port"));
            d.useSsl = request.getParameter("use_ssl") != null;
            d.sslCertificateCn = request.getParameter("ssl_certificate_cn");
            d.admin = request.getParameter("admin");
            String passwd = request.getParameter("passwd");
            if (id == 0 || (passwd != null && !passwd.isEmpty())) {
                d.passwd = passwd;
            }
            d.basedn = request.getParameter("basedn");
            d.domain = request.getParameter("domain");
            d.period = StringUtils.toInt(request.getParameter("period"));
            d.followReferral = request.getParameter("follow_referral") != null;
            d.excludeKeyword = request.getParameter("exclude_keyword");
            message = (id > 0 ? dao.update(d) : dao.insert(d)) ? "Saved." : "Not saved: the host must be an IP, admin and base DN are needed.";
        } else if ("delete".equals(action)) {
            message = dao.delete(id) ? "Deleted with its users and groups." : "Not deleted (see the log).";
            id = 0;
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
    LdapData one = id > 0 ? dao.selectOne(id) : null;
    LdapData form = one == null ? new LdapData() : one;
    if (one == null) {
        form.port = 389;
    }
%>
<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>LDAP</title></head>
<body>
<p><a href="admin.jsp">Menu</a></p>
<h1>LDAP</h1>
<p><%= h(message) %></p>
<h2><%= one == null ? "Add a server" : "Server " + h(one.host) %></h2>
<form method="post"><input type="hidden" name="action" value="<%= one == null ? "add" : "update" %>"><input type="hidden" name="id" value="<%= form.id %>">
<table>
<tr><td>Host IP</td><td><%= text("host", form.host) %></td></tr>
<tr><td>Port</td><td><%= text("port", form.port) %></td></tr>
<tr><td>Use SSL</td><td><%= check("use_ssl", form.useSsl) %></td></tr>
<tr><td>SSL certificate CN</td><td><%= text("ssl_certificate_cn", form.sslCertificateCn) %></td></tr>
<tr><td>Admin DN</td><td><%= text("admin", form.admin) %></td></tr>
<tr><td>Password<%= one == null ? "" : " (empty: unchanged)" %></td><td><input type="password" name="passwd"></td></tr>
<tr><td>Base DN</td><td><%= text("basedn", form.basedn) %></td></tr>
<tr><td>Domain</td><td><%= text("domain", form.domain) %></td></tr>
<tr><td>Import period (minutes, 0 off)</td><td><%= text("period", form.period) %></td></tr>
<tr><td>Follow referrals</td><td><%= check("follow_referral", form.followReferral) %></td></tr>
<tr><td>Exclude keyword</td><td><%= text("exclude_keyword", form.excludeKeyword) %></td></tr>
</table>
<input type="submit" value="<%= one == null ? "Add" : "Save" %>"></form>
<h2>Servers (<%= dao.selectCount() %>)</h2>
<table border="1">
<tr><th>Host</th><th>Port</th><th>Base DN</th><th>Domain</th><th>Period</th><th></th></tr>
<% for (LdapData d : dao.selectList()) { %>
<tr><td><a href="?id=<%= d.id %>"><%= h(d.host) %></a></td><td><%= d.port %></td><td><%= h(d.basedn) %></td><td><%= h(d.domain) %></td><td><%= d.period %></td>
<td><% for (String[] a : new String[][] { { "test", "Test" }, { "import", "Import now" }, { "delete", "Delete" } }) { %>
<form method="post"><input type="hidden" name="action" value="<%= a[0] %>"><input type="hidden" name="id" value="<%= d.id %>"><input type="submit" value="<%= a[1] %>"></form>
<% } %></td></tr>
<% } %>
</table>
</body>
</html>
