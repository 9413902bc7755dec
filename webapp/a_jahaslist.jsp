<%-- title: Built-in category list --%>
<%@ include file="/WEB-INF/auth.jspf" %>
<%@ page contentType="text/html; charset=utf-8" import="java.util.*,java.nio.file.*,java.net.URLEncoder,admin.AppPaths,nxd.dao.*,nxd.data.*,dbutil.lib.StringUtils,org.apache.commons.lang3.StringEscapeUtils" %>
<%!
    static String h(Object o) {
        return o == null ? "" : StringEscapeUtils.escapeHtml4(o.toString());
    }
%>
<%
    request.setCharacterEncoding("utf-8");
    JahaslistDao dao = new JahaslistDao();
    String message = "";
    String action = request.getParameter("action");
    if ("export".equals(action)) {
        String path = dao.exportFile();
        if (!path.isEmpty()) {
            response.setContentType("application/octet-stream");
            response.setHeader("Content-Disposition", "attachment; filename=\"" + Paths.get(path).getFileName() + "\"");
            out.clear();
            response.getOutputStream().write(Files.readAllBytes(Paths.get(path)));
            Files.deleteIfExists(Paths.get(path));
            return;
        }
        message = "Export failed (see the log).";
    } else if ("updateInfo".equals(action)) {
        String[] info = dao.getUpdateInfoArr();
        message = info[0].isEmpty() ? "No update information." : "Latest list: " + String.join(", ", info);
    } else if ("POST".equals(request.getMethod()) && action != null) {
        boolean ok = false;
        if ("add".equals(action)) {
            JahaslistData d = new JahaslistData();
            d.domain = request.getParameter("domain");
            d.categoryId = StringUtils.toInt(request.getParameter("category_id"));
            ok = dao.insert(d);
        } else if ("delete".equals(action)) {
            ok = dao.delete(StringUtils.toInt(request.getParameter("id")));
        } else if ("deleteAll".equals(action)) {
            ok = dao.deleteAll();
        } else if ("restore".equals(action)) {
            ok = dao.restoreDefault();
        } else if ("sanitize".equals(action)) {
            dao.sanitizeJahaslist();
            ok = true;
        } else if ("import".equals(action)) {
            // the DAO unpacks a .nxz file and deletes the file it read
            String name = request.getPart("file").getSubmittedFileName();
            Path file = Paths.get(AppPaths.tmpFolder, name != null && name.endsWith(".nxz") ? "jahaslist-import.nxz" : "jahaslist-import.txt");
            Files.copy(request.getPart("file").getInputStream(), file, StandardCopyOption.REPLACE_EXISTING);
            int n = request.getParameter("new_only") != null ? dao.importFileNewDomainOnly(file.toString()) : dao.importFile(file.toString());
            Files.deleteIfExists(file);
            message = n + " domains imported. ";
            ok = true;
        }
        message += ok ? "Done." : "Failed (see the log).";
    }
    Map<Integer, String> categories = dao.getJahasCategoryMap();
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
<head><meta charset="utf-8"><title>Built-in category list</title></head>
<body>
<p><a href="admin.jsp">Menu</a></p>
<h1>Built-in category list</h1>
<p><%= h(message) %></p>
<form method="post"><input type="hidden" name="action" value="add">
Domains (space separated) <input type="text" name="domain" size="40">
<select name="category_id"><% for (Map.Entry<Integer, String> e : categories.entrySet()) { %><option value="<%= e.getKey() %>"><%= h(e.getValue()) %></option><% } %></select>
<input type="submit" value="Add"></form>
<form method="get">Domain <input type="text" name="kw" value="<%= h(kw) %>"> <input type="submit" value="Search"> (a leading "__" searches anywhere in the name)</form>
<p><%= count %> rows<%= kw.isEmpty() ? "; search to list them" : ", page " + dao.page %>.
<% if (dao.page > 1) { %><a href="?<%= query %>page=<%= dao.page - 1 %>">Previous</a><% } %>
<% if (!kw.isEmpty() && dao.page * dao.limit < count) { %><a href="?<%= query %>page=<%= dao.page + 1 %>">Next</a><% } %></p>
<table border="1">
<tr><th>Domain</th><th>Category</th><th></th></tr>
<% for (JahaslistData d : dao.selectList()) { %>
<tr><td><%= h(d.domain) %></td><td><%= h(d.categoryName) %></td>
<td><form method="post"><input type="hidden" name="action" value="delete"><input type="hidden" name="id" value="<%= d.id %>"><input type="hidden" name="kw" value="<%= h(kw) %>"><input type="submit" value="Delete"></form></td></tr>
<% } %>
</table>
<h2>File</h2>
<p>Lines of "domain,category id"; a .nxz file as exported.
<a href="?action=export">Export</a> <a href="?action=updateInfo">Update information</a></p>
<form method="post" enctype="multipart/form-data"><input type="hidden" name="action" value="import">
<input type="file" name="file"> <label><input type="checkbox" name="new_only" value="1"> New domains only</label> <input type="submit" value="Import"></form>
<form method="post"><input type="hidden" name="action" value="restore"><input type="submit" value="Restore the default list"></form>
<form method="post"><input type="hidden" name="action" value="sanitize"><input type="submit" value="Sanitize (move com.xx, org.xx, net.xx, co.xx to category 99)"></form>
<form method="post"><input type="hidden" name="action" value="deleteAll"><input type="submit" value="Delete all"></form>
</body>
</html>
