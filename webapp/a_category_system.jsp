<%-- title: System categories --%>
<%@ include file="/WEB-INF/auth.jspf" %>
<%@ page contentType="text/html; charset=utf-8" import="java.nio.file.*,admin.AppPaths,admin.DbPool,dbutil.lib.Database,dbutil.lib.RowSet,nxd.dao.*,nxd.data.*,dbutil.lib.StringUtils,org.apache.commons.lang3.StringEscapeUtils" %>
<%!
    static String h(Object o) {
        return o == null ? "" : StringEscapeUtils.escapeHtml4(o.toString());
    }
%>
<%
    request.setCharacterEncoding("utf-8");
    CategorySystemDao dao = new CategorySystemDao();
    String message = "";
    String action = request.getParameter("action");
    int catId = StringUtils.toInt(request.getParameter("cat_id"));
    if ("export".equals(action)) {
        boolean custom = "custom".equals(request.getParameter("which"));
        String name = custom ? "category-domain-custom.txt" : "category-domain-system.txt";
        if (dao.exportFile(name, !custom)) {
            response.setContentType("text/plain; charset=utf-8");
            response.setHeader("Content-Disposition", "attachment; filename=\"" + name + "\"");
            out.clear();
            out.write(new String(Files.readAllBytes(Paths.get(AppPaths.exportDir, name)), "utf-8"));
            return;
        }
        message = "Export failed (see the log).";
    } else if ("POST".equals(request.getMethod()) && action != null) {
        if ("type".equals(action)) {
            message = dao.updateBlacklistType(StringUtils.toInt(request.getParameter("type")))
                    ? "Saved." : "Not saved: Zvelo needs its licence.";
        } else if ("addDomain".equals(action)) {
            CategoryDomainData d = new CategoryDomainData();
            d.categoryId = catId;
            d.domain = request.getParameter("domain");
            message = dao.addDomain(d) ? "Added." : "Not added: invalid or duplicate domain (see the log).";
        } else if ("deleteDomain".equals(action)) {
            message = dao.deleteDomain(StringUtils.toInt(request.getParameter("id"))) ? "Deleted." : "Not deleted.";
        } else if ("deleteDomainAll".equals(action)) {
            message = dao.deleteDomainAll(catId) ? "Deleted." : "Not deleted.";
        } else if ("deleteAll".equals(action)) {
            message = dao.deleteAll() ? "Deleted the domains of every system category." : "Not deleted.";
        } else if ("import".equals(action)) {
            Path file = Paths.get(AppPaths.tmpFolder, "category-domain-import.txt");
            Files.copy(request.getPart("file").getInputStream(), file, StandardCopyOption.REPLACE_EXISTING);
            message = dao.importFile(file.toString()) + " domains imported.";
            Files.deleteIfExists(file);
        }
    }
    int type = dao.getBlacklistType();
    CategoryData category = catId > 0 ? dao.selectOne(catId) : null;
%>
<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>System categories</title></head>
<body>
<p><a href="admin.jsp">Menu</a></p>
<h1>System categories</h1>
<p><%= h(message) %></p>
<h2>Category source</h2>
<form method="post"><input type="hidden" name="action" value="type">
<select name="type">
<% for (String[] t : new String[][] { { "5", "Built-in list" }, { "4", "Default list" }, { "3", "Zvelo" }, { "8", "Globlist" } }) { %>
<option value="<%= t[0] %>"<%= t[0].equals(type + "") ? " selected" : "" %>><%= t[1] %></option>
<% } %>
</select> <input type="submit" value="Save"></form>
<% if (dao.isGloblist()) { %><p>Globlist: the categories come from outside.</p><% } %>
<table border="1">
<tr><td>Zvelo licence</td><td><%= dao.hasZveloLicense() ? "yes" : "no" %></td></tr>
<tr><td>Default list licence</td><td><%= dao.hasKomodiaLicense() ? "yes" : "no" %></td></tr>
<tr><td>Trial licence</td><td><%= dao.isTrialLicense() ? "yes" : "no" %></td></tr>
<tr><td>Licence end</td><td><%= h(dao.getLicenseEndDate()) %></td></tr>
<tr><td>Licensed users</td><td><%= dao.getLicenseMaxUser() %></td></tr>
</table>
<% if (category != null) { %>
<h2>Domains in <%= h(category.name) %></h2>
<form method="post"><input type="hidden" name="action" value="addDomain"><input type="hidden" name="cat_id" value="<%= catId %>">
Domain <input type="text" name="domain"> <input type="submit" value="Add"></form>
<table border="1">
<%
    try (Database db = DbPool.getInstance().getConfigDb();
            RowSet rs = db.openRowSet("select id, domain from category_domain where category_id = ? order by domain", catId)) {
        while (rs.next()) {
%>
<tr><td><%= h(rs.getString("domain")) %></td><td><form method="post"><input type="hidden" name="action" value="deleteDomain"><input type="hidden" name="cat_id" value="<%= catId %>"><input type="hidden" name="id" value="<%= rs.getInt("id") %>"><input type="submit" value="Delete"></form></td></tr>
<%
        }
    }
%>
</table>
<form method="post"><input type="hidden" name="action" value="deleteDomainAll"><input type="hidden" name="cat_id" value="<%= catId %>"><input type="submit" value="Delete all domains of this category"></form>
<% } %>
<h2>Categories (<%= dao.selectCount() %>)</h2>
<table border="1">
<tr><th>Id</th><th>Name</th><th>Description</th></tr>
<% for (CategoryData c : dao.selectList()) { %>
<tr><td><%= c.id %></td><td><a href="?cat_id=<%= c.id %>"><%= h(c.name) %></a></td><td><%= h(c.description) %></td></tr>
<% } %>
</table>
<h2>Category domains file</h2>
<p>Lines of "domain,category name".
<a href="?action=export&amp;which=system">Export system categories</a>
<a href="?action=export&amp;which=custom">Export custom categories</a></p>
<form method="post" enctype="multipart/form-data"><input type="hidden" name="action" value="import">
<input type="file" name="file"> <input type="submit" value="Import"></form>
<form method="post"><input type="hidden" name="action" value="deleteAll"><input type="submit" value="Delete the domains of every system category"></form>
</body>
</html>
