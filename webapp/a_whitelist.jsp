<%-- title: Whitelist (domains and keywords) --%>
<%@ include file="/WEB-INF/auth.jspf" %>
<%@ page contentType="text/html; charset=utf-8" import="java.util.*,java.nio.file.*,java.net.URLEncoder,admin.AppPaths,nxd.dao.*,nxd.data.*,dbutil.lib.StringUtils,org.apache.commons.lang3.StringEscapeUtils" %>
<%!
    static String h(Object o) {
        return o == null ? "" : StringEscapeUtils.escapeHtml4(o.toString());
    }

    static final String[][] FLAGS = { { "bypass_auth", "Bypass authentication" }, { "bypass_filter", "Bypass filtering" },
            { "bypass_log", "Bypass logging" }, { "admin_block", "Admin block" }, { "drop_packet", "Drop packet" } };

    static boolean[] flags(WhitelistData d) {
        return new boolean[] { d.bypassAuth, d.bypassFilter, d.bypassLog, d.adminBlock, d.dropPacket };
    }
%>
<%
    request.setCharacterEncoding("utf-8");
    boolean kwList = "keyword".equals(request.getParameter("list"));
    String list = kwList ? "keyword" : "domain";
    WhitelistDomainDao domainDao = new WhitelistDomainDao();
    WhitelistKeywordDao keywordDao = new WhitelistKeywordDao();
    String message = "";
    String action = request.getParameter("action");
    int id = StringUtils.toInt(request.getParameter("id"));
    String kw = request.getParameter("kw");
    kw = kw == null ? "" : kw.trim();
    if (!kw.isEmpty()) {
        if (kwList) {
            keywordDao.addKw(kw);
        } else {
            domainDao.addKw(kw);
        }
    }
    String csv = "whitelist-" + list + ".csv";
    if ("export".equals(action)) {
        keywordDao.limit = domainDao.limit = Integer.MAX_VALUE;
        if (kwList ? keywordDao.writeCsvFile(csv) : domainDao.writeCsvFile(csv)) {
            response.setContentType("text/csv; charset=utf-8");
            response.setHeader("Content-Disposition", "attachment; filename=\"" + csv + "\"");
            out.clear();
            out.write(new String(Files.readAllBytes(Paths.get(AppPaths.exportDir, csv)), "utf-8"));
            return;
        }
        message = "Export failed (see the log).";
    } else if ("POST".equals(request.getMethod()) && action != null) {
        boolean ok = false;
        if ("add".equals(action) || "update".equals(action)) {
            WhitelistData d = new WhitelistData();
            d.id = id;
            d.domain = request.getParameter("domain");
            d.keyword = request.getParameter("keyword");
            d.description = request.getParameter("description");
            d.bypassAuth = request.getParameter("bypass_auth") != null;
            d.bypassFilter = request.getParameter("bypass_filter") != null;
            d.bypassLog = request.getParameter("bypass_log") != null;
            d.adminBlock = request.getParameter("admin_block") != null;
            d.dropPacket = request.getParameter("drop_packet") != null;
            d.appliedPolicyArr = request.getParameterValues("policy_id");
            if ("add".equals(action)) {
                ok = kwList ? keywordDao.insert(d) : domainDao.insert(d);
            } else {
                ok = kwList ? keywordDao.update(d) : domainDao.update(d);
            }
        } else if ("delete".equals(action)) {
            ok = kwList ? keywordDao.delete(id) : domainDao.delete(id);
            id = 0;
        } else if ("import".equals(action)) {
            Path file = Paths.get(AppPaths.tmpFolder, "whitelist-import.csv");
            Files.copy(request.getPart("file").getInputStream(), file, StandardCopyOption.REPLACE_EXISTING);
            int n = kwList ? keywordDao.importFile(file.toString()) : domainDao.importFile(file.toString());
            Files.deleteIfExists(file);
            message = n + " rows imported. ";
            ok = true;
        }
        message += ok ? "Done." : "Failed: invalid or duplicate entry (see the log).";
    }
    WhitelistData one = id <= 0 ? null : kwList ? keywordDao.selectOne(id) : domainDao.selectOne(id);
    WhitelistData form = one == null ? new WhitelistData() : one;
    Map<Integer, String> policyMap = domainDao.getPolicyIdNameMap();
    int pageNo = Math.max(1, StringUtils.toInt(request.getParameter("page")));
    keywordDao.page = domainDao.page = pageNo;
    int count = kwList ? keywordDao.selectCount() : domainDao.selectCount();
    List<WhitelistData> rows = kwList ? keywordDao.selectList() : domainDao.selectList();
    String query = "list=" + list + "&kw=" + URLEncoder.encode(kw, "utf-8") + "&";
    boolean[] formFlags = flags(form);
%>
<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>Whitelist</title></head>
<body>
<p><a href="admin.jsp">Menu</a> <a href="?list=domain">Domains</a> <a href="?list=keyword">Keywords</a> <a href="a_whitelist_temp.jsp">Temporary</a></p>
<h1>Whitelist: <%= kwList ? "keywords" : "domains" %></h1>
<p><%= h(message) %></p>
<h2><%= one == null ? "Add" : "Edit " + h(kwList ? one.keyword : one.domain) %></h2>
<form method="post"><input type="hidden" name="list" value="<%= list %>"><input type="hidden" name="action" value="<%= one == null ? "add" : "update" %>"><input type="hidden" name="id" value="<%= form.id %>">
<table>
<% if (one == null) { %>
<tr><td><%= kwList ? "Keyword" : "Domain (*.example.com for subdomains)" %></td><td><input type="text" name="<%= list %>"></td></tr>
<% } %>
<tr><td>Description</td><td><input type="text" name="description" value="<%= h(form.description) %>"></td></tr>
<% for (int i = 0; i < FLAGS.length; i++) { %>
<tr><td><%= FLAGS[i][1] %></td><td><input type="checkbox" name="<%= FLAGS[i][0] %>" value="1"<%= formFlags[i] ? " checked" : "" %>></td></tr>
<% } %>
<tr><td>Applied policies (none: all)</td><td>
<% for (Map.Entry<Integer, String> e : policyMap.entrySet()) { %>
<label><input type="checkbox" name="policy_id" value="<%= e.getKey() %>"<%= form.appliedPolicyMap.containsKey(e.getKey()) ? " checked" : "" %>> <%= h(e.getValue()) %></label>
<% } %></td></tr>
</table>
<input type="submit" value="<%= one == null ? "Add" : "Save" %>"></form>
<h2>List</h2>
<form method="get"><input type="hidden" name="list" value="<%= list %>"><%= kwList ? "Keyword" : "Domain" %> or description <input type="text" name="kw" value="<%= h(kw) %>"> <input type="submit" value="Search"></form>
<p><%= count %> rows, page <%= pageNo %>.
<% if (pageNo > 1) { %><a href="?<%= query %>page=<%= pageNo - 1 %>">Previous</a><% } %>
<% if (pageNo * domainDao.limit < count) { %><a href="?<%= query %>page=<%= pageNo + 1 %>">Next</a><% } %>
<a href="?<%= query %>action=export">Export CSV</a></p>
<table border="1">
<tr><th><%= kwList ? "Keyword" : "Domain" %></th><th>Description</th><% for (String[] f : FLAGS) { %><th><%= f[1] %></th><% } %><th>Policies</th><th></th></tr>
<% for (WhitelistData d : rows) { %>
<tr><td><a href="?<%= query %>id=<%= d.id %>"><%= h(kwList ? d.keyword : d.domain) %></a></td><td><%= h(d.description) %></td>
<% for (boolean b : flags(d)) { %><td><%= b ? "yes" : "" %></td><% } %>
<td><% for (Integer p : d.appliedPolicyMap.keySet()) { %><%= h(policyMap.get(p)) %> <% } %></td>
<td><form method="post"><input type="hidden" name="list" value="<%= list %>"><input type="hidden" name="action" value="delete"><input type="hidden" name="id" value="<%= d.id %>"><input type="submit" value="Delete"></form></td></tr>
<% } %>
</table>
<h2>Import</h2>
<p>A CSV file as exported (a header line, then <%= kwList ? "keyword" : "domain" %>, description, the five flags as TRUE/FALSE, policy ids).</p>
<form method="post" enctype="multipart/form-data"><input type="hidden" name="list" value="<%= list %>"><input type="hidden" name="action" value="import">
<input type="file" name="file"> <input type="submit" value="Import"></form>
</body>
</html>
