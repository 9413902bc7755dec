<%-- title: General settings --%>
<%@ include file="/WEB-INF/auth.jspf" %>
<%@ page contentType="text/html; charset=utf-8" import="java.util.*,nxd.dao.*,nxd.data.*,dbutil.lib.StringUtils,org.apache.commons.lang3.StringEscapeUtils" %>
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

    static String select(String name, List<String[]> choices, String value) {
        StringBuilder s = new StringBuilder("<select name=\"" + name + "\">");
        for (String[] c : choices) {
            s.append("<option value=\"").append(h(c[0])).append('"').append(c[0].equalsIgnoreCase(value) ? " selected" : "")
                    .append('>').append(h(c[1])).append("</option>");
        }
        return s.append("</select>").toString();
    }
%>
<%
    request.setCharacterEncoding("utf-8");
    ConfigDao dao = new ConfigDao();
    String message = "";
    String action = request.getParameter("action");
    if ("POST".equals(request.getMethod()) && "save".equals(action)) {
        ConfigData d = new ConfigData();
        d.blockRediIp = request.getParameter("block_redi_ip");
        d.silentBlock = request.getParameter("silent_block") != null;
        d.rfBlockRediIp = request.getParameter("rf_block_redi_ip");
        d.ipv6BlockRediIp = request.getParameter("ipv6_block_redi_ip");
        d.enableLogin = request.getParameter("enable_login") != null;
        d.disableLoginRedirection = request.getParameter("disable_login_redirection") != null;
        d.loginDomain = request.getParameter("login_domain");
        d.logoutDomain = request.getParameter("logout_domain");
        d.loginSessionTtl = StringUtils.toInt(request.getParameter("login_session_ttl"));
        d.webLoginLimit = StringUtils.toInt(request.getParameter("web_login_limit"));
        d.syslogHost = request.getParameter("syslog_host");
        d.syslogPort = StringUtils.toInt(request.getParameter("syslog_port"));
        d.exportBlockedOnly = request.getParameter("export_blocked_only") != null;
        d.fromEachNode = request.getParameter("from_each_node") != null;
        d.syslogJson = request.getParameter("syslog_json") != null;
        d.remoteLogging = request.getParameter("remote_logging") != null;
        d.fileExport = request.getParameter("file_export") != null;
        d.netflowIp = request.getParameter("netflow_ip");
        d.netflowPort = StringUtils.toInt(request.getParameter("netflow_port"));
        d.useNetflow = request.getParameter("use_netflow") != null;
        d.adminDomain = request.getParameter("admin_domain");
        d.bypassMsUpdate = request.getParameter("bypass_ms_update") != null;
        d.logRetentionDays = StringUtils.toInt(request.getParameter("log_retention_days"));
        d.sslOnly = request.getParameter("ssl_only") != null;
        d.autoBackupDays = StringUtils.toInt(request.getParameter("auto_backup_days"));
        d.agentPolicyUpdatePeriod = StringUtils.toInt(request.getParameter("agent_policy_update_period"));
        d.aQueryOnly = request.getParameter("a_query_only") != null;
        d.disableVersionCheck = request.getParameter("disable_version_check") != null;
        d.guiLang = request.getParameter("gui_lang");
        d.guiDateFormat = request.getParameter("gui_date_format");
        message = dao.update(d) ? "Saved." : "Not saved: an address or domain is not valid (see the log).";
    } else if ("POST".equals(request.getMethod()) && "backup".equals(action)) {
        String name = dao.backup();
        message = name.isEmpty() ? "Backup failed (see the log)." : "Config DB backed up to app/export/" + name + ".";
    }
    ConfigData d = dao.selectOne();
    ConfigData local = dao.selectOneLocal();
%>
<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>General settings</title></head>
<body>
<p><a href="admin.jsp">Menu</a></p>
<h1>General settings</h1>
<p><%= h(message) %></p>
<p>Uptime: <%= h(dao.getUptimeInfo()) %>.
This node's login settings: login <%= local.enableLogin ? "enabled" : "disabled" %>, login domain <%= h(local.loginDomain) %>,
logout domain <%= h(local.logoutDomain) %><%= local.disableLoginRedirection ? ", no login redirection" : "" %>.</p>
<form method="post"><input type="hidden" name="action" value="backup"><input type="submit" value="Back up the config DB"></form>
<form method="post"><input type="hidden" name="action" value="save">
<table>
<tr><th colspan="2">Block page</th></tr>
<tr><td>Block redirection IP</td><td><%= text("block_redi_ip", d.blockRediIp) %></td></tr>
<tr><td>External redirection IP</td><td><%= text("rf_block_redi_ip", d.rfBlockRediIp) %></td></tr>
<tr><td>IPv6 redirection IP</td><td><%= text("ipv6_block_redi_ip", d.ipv6BlockRediIp) %></td></tr>
<tr><td>Silent block</td><td><%= check("silent_block", d.silentBlock) %></td></tr>
<tr><th colspan="2">Login</th></tr>
<tr><td>Enable login</td><td><%= check("enable_login", d.enableLogin) %></td></tr>
<tr><td>Disable login redirection</td><td><%= check("disable_login_redirection", d.disableLoginRedirection) %></td></tr>
<tr><td>Login domain</td><td><%= text("login_domain", d.loginDomain) %></td></tr>
<tr><td>Logout domain</td><td><%= text("logout_domain", d.logoutDomain) %></td></tr>
<tr><td>Login session TTL</td><td><%= text("login_session_ttl", d.loginSessionTtl) %></td></tr>
<tr><td>Web login sessions per user (0: any)</td><td><%= text("web_login_limit", d.webLoginLimit) %></td></tr>
<tr><th colspan="2">Logging</th></tr>
<tr><td>Remote logging (syslog)</td><td><%= check("remote_logging", d.remoteLogging) %></td></tr>
<tr><td>Syslog host</td><td><%= text("syslog_host", d.syslogHost) %></td></tr>
<tr><td>Syslog port</td><td><%= text("syslog_port", d.syslogPort) %></td></tr>
<tr><td>Blocked requests only</td><td><%= check("export_blocked_only", d.exportBlockedOnly) %></td></tr>
<tr><td>From each node</td><td><%= check("from_each_node", d.fromEachNode) %></td></tr>
<tr><td>Syslog as JSON</td><td><%= check("syslog_json", d.syslogJson) %></td></tr>
<tr><td>Export to a file</td><td><%= check("file_export", d.fileExport) %></td></tr>
<tr><td>Keep logs (days)</td><td><%= text("log_retention_days", d.logRetentionDays) %></td></tr>
<tr><th colspan="2">NetFlow</th></tr>
<tr><td>Use NetFlow</td><td><%= check("use_netflow", d.useNetflow) %></td></tr>
<tr><td>Router IP</td><td><%= text("netflow_ip", d.netflowIp) %></td></tr>
<tr><td>NetFlow port</td><td><%= text("netflow_port", d.netflowPort) %></td></tr>
<tr><th colspan="2">Other</th></tr>
<tr><td>Admin domain</td><td><%= text("admin_domain", d.adminDomain) %></td></tr>
<tr><td>Bypass Microsoft update</td><td><%= check("bypass_ms_update", d.bypassMsUpdate) %></td></tr>
<tr><td>SSL only</td><td><%= check("ssl_only", d.sslOnly) %></td></tr>
<tr><td>Auto backup (days, 0: off)</td><td><%= text("auto_backup_days", d.autoBackupDays) %></td></tr>
<tr><td>Agent policy update period</td><td><%= text("agent_policy_update_period", d.agentPolicyUpdatePeriod) %></td></tr>
<tr><td>A queries only</td><td><%= check("a_query_only", d.aQueryOnly) %></td></tr>
<tr><td>Disable version check</td><td><%= check("disable_version_check", d.disableVersionCheck) %></td></tr>
<tr><td>GUI language</td><td><%= select("gui_lang", dao.getGuiLangList(), d.guiLang) %></td></tr>
<tr><td>Date display</td><td><%= select("gui_date_format", dao.getGuiDateFormatList(), d.guiDateFormat) %></td></tr>
</table>
<input type="submit" value="Save"></form>
</body>
</html>
