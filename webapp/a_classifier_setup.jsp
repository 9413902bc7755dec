<%-- title: Classifier settings --%>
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
    ClassifierSetupDao dao = new ClassifierSetupDao();
    String message = "";
    if ("POST".equals(request.getMethod())) {
        ClassifierSetupData d = new ClassifierSetupData();
        d.dnsTestTimeout = StringUtils.toInt(request.getParameter("dns_test_timeout"));
        d.httpConnTimeout = StringUtils.toInt(request.getParameter("http_conn_timeout"));
        d.httpReadTimeout = StringUtils.toInt(request.getParameter("http_read_timeout"));
        d.classifiedRetentionDays = StringUtils.toInt(request.getParameter("classified_retention_days"));
        d.disableDomainPatternDic = request.getParameter("disable_domain_pattern_dic") != null;
        d.disableClassification = request.getParameter("disable_classification") != null;
        d.repositoryUrl = request.getParameter("repository_url");
        d.enableAutoUpdate = request.getParameter("enable_auto_update") != null;
        d.keepHtmlText = request.getParameter("keep_html_text") != null;
        d.disableDefaultRepository = request.getParameter("disable_default_repository") != null;
        d.disableCloudClassifier = request.getParameter("disable_cloud_classifier") != null;
        d.randomDomainAttackDetect = request.getParameter("random_domain_attack_detect") != null;
        message = dao.update(d) ? "Saved." : "Not saved.";
    }
    ClassifierSetupData d = dao.selectOne();
%>
<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>Classifier settings</title></head>
<body>
<p><a href="admin.jsp">Menu</a></p>
<h1>Classifier settings</h1>
<p><%= h(message) %></p>
<form method="post">
<table>
<tr><td>Disable classification</td><td><%= check("disable_classification", d.disableClassification) %></td></tr>
<tr><td>DNS test timeout (seconds)</td><td><%= text("dns_test_timeout", d.dnsTestTimeout) %></td></tr>
<tr><td>HTTP connect timeout (seconds)</td><td><%= text("http_conn_timeout", d.httpConnTimeout) %></td></tr>
<tr><td>HTTP read timeout (seconds)</td><td><%= text("http_read_timeout", d.httpReadTimeout) %></td></tr>
<tr><td>Keep classified domains (days)</td><td><%= text("classified_retention_days", d.classifiedRetentionDays) %></td></tr>
<tr><td>Disable domain pattern dictionary</td><td><%= check("disable_domain_pattern_dic", d.disableDomainPatternDic) %></td></tr>
<tr><td>Keep HTML text</td><td><%= check("keep_html_text", d.keepHtmlText) %></td></tr>
<tr><td>Rules repository URL</td><td><%= text("repository_url", d.repositoryUrl) %></td></tr>
<tr><td>Update rules automatically</td><td><%= check("enable_auto_update", d.enableAutoUpdate) %></td></tr>
<tr><td>Disable the default repository</td><td><%= check("disable_default_repository", d.disableDefaultRepository) %></td></tr>
<tr><td>Disable the cloud classifier</td><td><%= check("disable_cloud_classifier", d.disableCloudClassifier) %></td></tr>
<tr><td>Detect random-domain attacks</td><td><%= check("random_domain_attack_detect", d.randomDomainAttackDetect) %></td></tr>
</table>
<input type="submit" value="Save"></form>
</body>
</html>
