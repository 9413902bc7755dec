<%-- title: DNS settings --%>
<%@ include file="/WEB-INF/auth.jspf" %>
<%@ page contentType="text/html; charset=utf-8" import="nxd.dao.*,nxd.data.*,dbutil.lib.StringUtils,org.apache.commons.lang3.StringEscapeUtils" %>
<%!
    static String h(Object o) {
        return o == null ? "" : StringEscapeUtils.escapeHtml4(o.toString());
    }

    // the form fields are named as the dns_setup columns; a ticked box posts TRUE
    static String text(String name, Object value) {
        return "<input type=\"text\" name=\"" + name + "\" value=\"" + h(value) + "\">";
    }

    static String check(String name, boolean value) {
        return "<input type=\"checkbox\" name=\"" + name + "\" value=\"TRUE\"" + (value ? " checked" : "") + ">";
    }

    static boolean bool(javax.servlet.http.HttpServletRequest r, String name) {
        return "TRUE".equalsIgnoreCase(r.getParameter(name));
    }

    static int num(javax.servlet.http.HttpServletRequest r, String name) {
        return StringUtils.toInt(r.getParameter(name));
    }
%>
<%
    request.setCharacterEncoding("utf-8");
    DnsSetupDao dao = new DnsSetupDao();
    String message = "";
    String action = request.getParameter("action");
    String dohUrl = request.getParameter("doh_url");
    if ("POST".equals(request.getMethod()) && "save".equals(action)) {
        DnsSetupData d = new DnsSetupData();
        d.upstreamDns1 = request.getParameter("upstream_dns1");
        d.upstreamDns2 = request.getParameter("upstream_dns2");
        d.upstreamDns3 = request.getParameter("upstream_dns3");
        d.upstreamTimeout = num(request, "upstream_timeout");
        d.upstreamLoadBalance = bool(request, "upstream_load_balance");
        d.respCacheSize = num(request, "resp_cache_size");
        d.usePersistentCache = bool(request, "use_persistent_cache");
        d.useNegativeCache = bool(request, "use_negative_cache");
        d.minimalResponses = bool(request, "minimal_responses");
        d.minCacheTtl = num(request, "min_cache_ttl");
        d.blockCacheTtl = num(request, "block_cache_ttl");
        d.localDns = request.getParameter("local_dns");
        d.localDomain = request.getParameter("local_domain");
        d.localTimeout = num(request, "local_timeout");
        d.localLoadBalance = bool(request, "local_load_balance");
        d.useLocalDns = bool(request, "use_local_dns");
        d.dynamicDnsDomain = request.getParameter("dynamic_dns_domain");
        d.dynamicDnsTtl = num(request, "dynamic_dns_ttl");
        d.enableDynamicDns = bool(request, "enable_dynamic_dns");
        d.dropAttackRequestByDomain = bool(request, "drop_attack_request_by_domain");
        d.dropAttackRequestByIp = bool(request, "drop_attack_request_by_ip");
        d.dropHostnameWithoutDomain = bool(request, "drop_hostname_without_domain");
        d.dropPtrForPrivateIp = bool(request, "drop_ptr_for_private_ip");
        d.allowPtrForServerIp = bool(request, "allow_ptr_for_server_ip");
        d.httpsDnsType = num(request, "https_dns_type");
        d.httpsDnsTimeout = num(request, "https_dns_timeout");
        d.httpsDnsUrl = request.getParameter("https_dns_url");
        d.failsafeWithUdp53 = bool(request, "failsafe_with_udp53");
        d.useHttpsDns = bool(request, "use_https_dns");
        d.allowedRequestType = request.getParameter("allowed_request_type");
        d.blockedRequestType = request.getParameter("blocked_request_type");
        message = dao.update(d) ? "Saved." : "Not saved: invalid upstream DNS server (see the log).";
    } else if ("POST".equals(request.getMethod()) && "doh".equals(action)) {
        message = dao.testDohServer(dohUrl) ? "The DoH server answered." : "No answer from the DoH server (see the log).";
    }
    DnsSetupData d = dao.selectOne();
%>
<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>DNS settings</title></head>
<body>
<p><a href="admin.jsp">Menu</a></p>
<h1>DNS settings</h1>
<p><%= h(message) %></p>
<form method="post"><input type="hidden" name="action" value="save">
<table>
<tr><th colspan="2">Upstream DNS</th></tr>
<tr><td>Server 1 (ip or ip:port)</td><td><%= text("upstream_dns1", d.upstreamDns1) %></td></tr>
<tr><td>Server 2</td><td><%= text("upstream_dns2", d.upstreamDns2) %></td></tr>
<tr><td>Server 3</td><td><%= text("upstream_dns3", d.upstreamDns3) %></td></tr>
<tr><td>Timeout</td><td><%= text("upstream_timeout", d.upstreamTimeout) %></td></tr>
<tr><td>Load balance</td><td><%= check("upstream_load_balance", d.upstreamLoadBalance) %></td></tr>
<tr><th colspan="2">Cache</th></tr>
<tr><td>Response cache size</td><td><%= text("resp_cache_size", d.respCacheSize) %></td></tr>
<tr><td>Persistent cache</td><td><%= check("use_persistent_cache", d.usePersistentCache) %></td></tr>
<tr><td>Negative cache</td><td><%= check("use_negative_cache", d.useNegativeCache) %></td></tr>
<tr><td>Minimal responses</td><td><%= check("minimal_responses", d.minimalResponses) %></td></tr>
<tr><td>Minimum cache TTL</td><td><%= text("min_cache_ttl", d.minCacheTtl) %></td></tr>
<tr><td>Block cache TTL</td><td><%= text("block_cache_ttl", d.blockCacheTtl) %></td></tr>
<tr><td>Entries now (memory / persistent / negative)</td><td><%= d.inMemoryCacheSize %> / <%= d.persistentCacheSize %> / <%= d.negativeCacheSize %></td></tr>
<tr><th colspan="2">Local DNS</th></tr>
<tr><td>Use local DNS</td><td><%= check("use_local_dns", d.useLocalDns) %></td></tr>
<tr><td>Local DNS servers</td><td><%= text("local_dns", d.localDns) %></td></tr>
<tr><td>Local domain</td><td><%= text("local_domain", d.localDomain) %></td></tr>
<tr><td>Timeout</td><td><%= text("local_timeout", d.localTimeout) %></td></tr>
<tr><td>Load balance</td><td><%= check("local_load_balance", d.localLoadBalance) %></td></tr>
<tr><th colspan="2">Dynamic DNS</th></tr>
<tr><td>Enable</td><td><%= check("enable_dynamic_dns", d.enableDynamicDns) %></td></tr>
<tr><td>Domain</td><td><%= text("dynamic_dns_domain", d.dynamicDnsDomain) %></td></tr>
<tr><td>TTL</td><td><%= text("dynamic_dns_ttl", d.dynamicDnsTtl) %></td></tr>
<tr><th colspan="2">Dropped requests</th></tr>
<tr><td>Attack requests by domain</td><td><%= check("drop_attack_request_by_domain", d.dropAttackRequestByDomain) %></td></tr>
<tr><td>Attack requests by IP</td><td><%= check("drop_attack_request_by_ip", d.dropAttackRequestByIp) %></td></tr>
<tr><td>Host names without domain</td><td><%= check("drop_hostname_without_domain", d.dropHostnameWithoutDomain) %></td></tr>
<tr><td>PTR for private IPs</td><td><%= check("drop_ptr_for_private_ip", d.dropPtrForPrivateIp) %></td></tr>
<tr><td>Allow PTR for the server IP</td><td><%= check("allow_ptr_for_server_ip", d.allowPtrForServerIp) %></td></tr>
<tr><td>Allowed request types</td><td><%= text("allowed_request_type", d.allowedRequestType) %></td></tr>
<tr><td>Blocked request types</td><td><%= text("blocked_request_type", d.blockedRequestType) %></td></tr>
<tr><th colspan="2">DNS over HTTPS upstream</th></tr>
<tr><td>Use DoH</td><td><%= check("use_https_dns", d.useHttpsDns) %></td></tr>
<tr><td>Type</td><td><%= text("https_dns_type", d.httpsDnsType) %></td></tr>
<tr><td>URL</td><td><%= text("https_dns_url", d.httpsDnsUrl) %></td></tr>
<tr><td>Timeout</td><td><%= text("https_dns_timeout", d.httpsDnsTimeout) %></td></tr>
<tr><td>Fall back to UDP 53</td><td><%= check("failsafe_with_udp53", d.failsafeWithUdp53) %></td></tr>
</table>
<input type="submit" value="Save"></form>
<h2>Test a DoH server</h2>
<form method="post"><input type="hidden" name="action" value="doh">
URL <input type="text" name="doh_url" value="<%= h(dohUrl == null ? d.httpsDnsUrl : dohUrl) %>"> <input type="submit" value="Test"></form>
</body>
</html>
