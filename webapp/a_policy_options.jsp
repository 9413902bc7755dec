<%-- title: Policy options (proxy, CxBlock, NxProxy, Globlist) --%>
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

    static String form(String action) {
        return "<form method=\"post\"><input type=\"hidden\" name=\"action\" value=\"" + action + "\">";
    }
%>
<%
    request.setCharacterEncoding("utf-8");
    PolicyProxyDao proxyDao = new PolicyProxyDao();
    PolicyCxBlockDao cxDao = new PolicyCxBlockDao();
    PolicyNxProxyDao nxDao = new PolicyNxProxyDao();
    PolicyGloblistDao globDao = new PolicyGloblistDao();
    String message = "";
    String action = request.getParameter("action");
    if ("POST".equals(request.getMethod()) && action != null) {
        boolean ok = false;
        if ("proxy".equals(action)) {
            PolicyProxyData d = new PolicyProxyData();
            d.enableProxy = request.getParameter("enable_proxy") != null;
            d.blockHttps = request.getParameter("block_https") != null;
            d.blockIpHost = request.getParameter("block_ip_host") != null;
            d.blockOtherBrowser = request.getParameter("block_other_browser") != null;
            d.blockedKeyword = request.getParameter("blocked_keyword");
            d.ieProxyBypass = request.getParameter("ie_proxy_bypass");
            d.cacheTtl = StringUtils.toInt(request.getParameter("cache_ttl"));
            ok = proxyDao.update(d);
        } else if ("cxblock".equals(action)) {
            PolicyCxBlockData d = new PolicyCxBlockData();
            d.enableFilter = request.getParameter("enable_filter") != null;
            d.cacheTtl = StringUtils.toInt(request.getParameter("cache_ttl"));
            d.blockedKeyword = request.getParameter("blocked_keyword");
            ok = cxDao.update(d);
        } else if ("nxproxy".equals(action)) {
            PolicyNxProxyData d = new PolicyNxProxyData();
            d.enableFilter = request.getParameter("enable_filter") != null;
            d.localDns = request.getParameter("local_dns");
            d.localDomain = request.getParameter("local_domain");
            d.autoSwitchDomain = request.getParameter("auto_switch_domain");
            d.useAutoSwitch = request.getParameter("use_auto_switch") != null;
            d.enableAndroid = request.getParameter("enable_android") != null;
            d.bypassedPackages = request.getParameter("bypassed_packages");
            ok = nxDao.update(d);
        } else if ("newAutoSwitchDomain".equals(action)) {
            ok = nxDao.newAutoSwitchDomain();
        } else if ("globlist".equals(action)) {
            PolicyGloblistData d = new PolicyGloblistData();
            d.adRemove = request.getParameter("ad_remove") != null;
            d.blockAds = request.getParameter("block_ads") != null;
            d.blockPhimal = request.getParameter("block_phimal") != null;
            d.blockPorn = request.getParameter("block_porn") != null;
            ok = globDao.update(d);
        }
        message = ok ? "Saved." : "Not saved (see the log).";
    }
    PolicyProxyData proxy = proxyDao.selectOne();
    PolicyCxBlockData cx = cxDao.selectOne();
    PolicyNxProxyData nx = nxDao.selectOne();
    PolicyGloblistData glob = globDao.selectOne();
%>
<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>Policy options</title></head>
<body>
<p><a href="admin.jsp">Menu</a> <a href="a_policy.jsp">Policies</a></p>
<h1>Policy options</h1>
<p><%= h(message) %></p>
<h2>Proxy</h2>
<%= form("proxy") %>
<table>
<tr><td>Enable proxy</td><td><%= check("enable_proxy", proxy.enableProxy) %></td></tr>
<tr><td>Block HTTPS</td><td><%= check("block_https", proxy.blockHttps) %></td></tr>
<tr><td>Block IP hosts</td><td><%= check("block_ip_host", proxy.blockIpHost) %></td></tr>
<tr><td>Block other browsers</td><td><%= check("block_other_browser", proxy.blockOtherBrowser) %></td></tr>
<tr><td>Blocked keywords</td><td><%= text("blocked_keyword", proxy.blockedKeyword) %></td></tr>
<tr><td>IE proxy bypass</td><td><%= text("ie_proxy_bypass", proxy.ieProxyBypass) %></td></tr>
<tr><td>Cache TTL</td><td><%= text("cache_ttl", proxy.cacheTtl) %></td></tr>
</table>
<input type="submit" value="Save"></form>
<h2>CxBlock</h2>
<%= form("cxblock") %>
<table>
<tr><td>Enable filter</td><td><%= check("enable_filter", cx.enableFilter) %></td></tr>
<tr><td>Cache TTL</td><td><%= text("cache_ttl", cx.cacheTtl) %></td></tr>
<tr><td>Blocked keywords</td><td><textarea name="blocked_keyword" rows="4" cols="60"><%= h(cx.blockedKeyword) %></textarea></td></tr>
</table>
<input type="submit" value="Save"></form>
<h2>NxProxy</h2>
<%= form("nxproxy") %>
<table>
<tr><td>Enable filter</td><td><%= check("enable_filter", nx.enableFilter) %></td></tr>
<tr><td>Local DNS</td><td><%= text("local_dns", nx.localDns) %></td></tr>
<tr><td>Local domain</td><td><%= text("local_domain", nx.localDomain) %></td></tr>
<tr><td>Auto-switch domain</td><td><%= text("auto_switch_domain", nx.autoSwitchDomain) %></td></tr>
<tr><td>Use auto-switch</td><td><%= check("use_auto_switch", nx.useAutoSwitch) %></td></tr>
<tr><td>Enable Android</td><td><%= check("enable_android", nx.enableAndroid) %></td></tr>
<tr><td>Bypassed packages</td><td><textarea name="bypassed_packages" rows="4" cols="60"><%= h(nx.bypassedPackages) %></textarea></td></tr>
</table>
<input type="submit" value="Save"></form>
<%= form("newAutoSwitchDomain") %><input type="submit" value="New auto-switch domain"></form>
<h2>Globlist (<%= globDao.selectCount() %> listed domains)</h2>
<%= form("globlist") %>
<table>
<tr><td>Remove ads</td><td><%= check("ad_remove", glob.adRemove) %></td></tr>
<tr><td>Block ads</td><td><%= check("block_ads", glob.blockAds) %></td></tr>
<tr><td>Block phishing and malware</td><td><%= check("block_phimal", glob.blockPhimal) %></td></tr>
<tr><td>Block porn</td><td><%= check("block_porn", glob.blockPorn) %></td></tr>
</table>
<input type="submit" value="Save"></form>
</body>
</html>
