<%-- title: Licence --%>
<%@ include file="/WEB-INF/auth.jspf" %>
<%@ page contentType="text/html; charset=utf-8" import="admin.LicenseManager,nxd.dao.*,nxd.data.*,nxd.util.DateFormatter,org.apache.commons.lang3.StringEscapeUtils" %>
<%!
    static String h(Object o) {
        return o == null ? "" : StringEscapeUtils.escapeHtml4(o.toString());
    }
%>
<%
    request.setCharacterEncoding("utf-8");
    LicenseDao dao = new LicenseDao();
    String message = "";
    if ("POST".equals(request.getMethod()) && "update".equals(request.getParameter("action"))) {
        String key = request.getParameter("lic_key");
        key = key == null ? "" : key.trim();
        if (!dao.isValidLicenseKey(key)) {
            message = "Not a valid licence key.";
        } else if (dao.isExpiredLicenseKey(key)) {
            message = "The licence key has expired.";
        } else {
            message = dao.updateLicenseKey(key) ? "Licence key saved." : "Licence key not saved (see the log).";
        }
    }
    LicenseData d = dao.selectOne();
%>
<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>Licence</title></head>
<body>
<p><a href="admin.jsp">Menu</a></p>
<h1>Licence</h1>
<p><%= h(message) %></p>
<table border="1">
<tr><td>State</td><td><%= h(d.licKey).isEmpty() || LicenseManager.getInstance().isUnlicensed() ? "Unlicensed" : d.isExpired ? "Expired" : d.isTrial ? "Trial" : "Licensed" %></td></tr>
<tr><td>Licence key</td><td><%= h(d.licKey) %></td></tr>
<tr><td>End date</td><td><%= h(DateFormatter.toDisplay(d.endDate)) %></td></tr>
<tr><td>Users</td><td><%= d.maxUser %></td></tr>
<tr><td>Category list type</td><td><%= d.blacklistType %></td></tr>
<tr><td>Free (no licence)</td><td><%= d.isFree ? "yes" : "no" %></td></tr>
<tr><td>Expired</td><td><%= d.isExpired ? "yes" : "no" %></td></tr>
<tr><td>Licence file expired or unreadable</td><td><%= LicenseDao.hasExpiredLicenseFile() ? "yes" : "no" %></td></tr>
</table>
<h2>Enter a licence key</h2>
<form method="post"><input type="hidden" name="action" value="update">
<textarea name="lic_key" rows="4" cols="60"></textarea><br>
<input type="submit" value="Save"></form>
</body>
</html>
