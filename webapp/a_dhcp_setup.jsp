<%-- title: DHCP settings --%>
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
    DhcpSetupDao dao = new DhcpSetupDao();
    String message = "";
    if ("POST".equals(request.getMethod()) && "save".equals(request.getParameter("action"))) {
        DhcpSetupData d = new DhcpSetupData();
        d.listenIp = request.getParameter("listen_ip");
        d.startIp = request.getParameter("start_ip");
        d.endIp = request.getParameter("end_ip");
        d.subnetMask = request.getParameter("subnet_mask");
        d.gatewayIp = request.getParameter("gateway_ip");
        d.dnsIp = request.getParameter("dns_ip");
        d.defaultDomain = request.getParameter("default_domain");
        d.leaseSeconds = StringUtils.toInt(request.getParameter("lease_seconds"));
        d.ntpIp = request.getParameter("ntp_ip");
        d.tftpServer = request.getParameter("tftp_server");
        d.bootFile = request.getParameter("boot_file");
        d.wpadUrl = request.getParameter("wpad_url");
        d.maxPoolSize = StringUtils.toInt(request.getParameter("max_pool_size"));
        d.runDhcp = request.getParameter("run_dhcp") != null;
        d.preventConflict = request.getParameter("prevent_conflict") != null;
        // asked before update, which overwrites the settings they compare with
        boolean restart = dao.needToRestart(d);
        boolean reinit = dao.needToReinit(d);
        if (dao.update(d)) {
            message = "Saved." + (reinit ? " The IP pool was rebuilt for the new range." : "")
                    + (restart ? " Restart the server to apply the listen IP and service switches." : "");
        } else {
            message = "Not saved: invalid address (see the log).";
        }
    }
    DhcpSetupData d = dao.selectOne();
%>
<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>DHCP settings</title></head>
<body>
<p><a href="admin.jsp">Menu</a></p>
<h1>DHCP settings</h1>
<p><%= h(message) %></p>
<form method="post"><input type="hidden" name="action" value="save">
<table>
<tr><td>Run DHCP server</td><td><%= check("run_dhcp", d.runDhcp) %></td></tr>
<tr><td>Prevent IP conflicts</td><td><%= check("prevent_conflict", d.preventConflict) %></td></tr>
<tr><td>Listen IP</td><td><%= text("listen_ip", d.listenIp) %></td></tr>
<tr><td>Start IP</td><td><%= text("start_ip", d.startIp) %></td></tr>
<tr><td>End IP</td><td><%= text("end_ip", d.endIp) %></td></tr>
<tr><td>Subnet mask</td><td><%= text("subnet_mask", d.subnetMask) %></td></tr>
<tr><td>Gateway IP</td><td><%= text("gateway_ip", d.gatewayIp) %></td></tr>
<tr><td>DNS servers (comma separated)</td><td><%= text("dns_ip", d.dnsIp) %></td></tr>
<tr><td>Default domain</td><td><%= text("default_domain", d.defaultDomain) %></td></tr>
<tr><td>Lease seconds</td><td><%= text("lease_seconds", d.leaseSeconds) %></td></tr>
<tr><td>NTP servers (comma separated)</td><td><%= text("ntp_ip", d.ntpIp) %></td></tr>
<tr><td>TFTP server</td><td><%= text("tftp_server", d.tftpServer) %></td></tr>
<tr><td>Boot file</td><td><%= text("boot_file", d.bootFile) %></td></tr>
<tr><td>WPAD URL</td><td><%= text("wpad_url", d.wpadUrl) %></td></tr>
<tr><td>Max pool size</td><td><%= text("max_pool_size", d.maxPoolSize) %></td></tr>
</table>
<input type="submit" value="Save"></form>
</body>
</html>
