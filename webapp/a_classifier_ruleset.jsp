<%-- title: Classifier rules --%>
<%@ include file="/WEB-INF/auth.jspf" %>
<%@ page contentType="text/html; charset=utf-8" import="java.util.*,java.net.URLEncoder,java.nio.file.*,admin.AppPaths,nxd.dao.*,nxd.data.*,dbutil.lib.StringUtils,org.apache.commons.lang3.StringEscapeUtils" %>
<%!
    static String h(Object o) {
        return o == null ? "" : StringEscapeUtils.escapeHtml4(o.toString());
    }
%>
<%
    request.setCharacterEncoding("utf-8");
    ClassifierRulesetDao dao = new ClassifierRulesetDao();
    String message = "";
    String action = request.getParameter("action");
    if ("export".equals(action)) {
        String name = "classifier-ruleset.txt";
        if (dao.exportFile(name)) {
            response.setContentType("text/plain; charset=utf-8");
            response.setHeader("Content-Disposition", "attachment; filename=\"" + name + "\"");
            out.clear();
            out.write(new String(Files.readAllBytes(Paths.get(AppPaths.exportDir, name)), "utf-8"));
            return;
        }
        dao = new ClassifierRulesetDao();
        message = "Export failed (see the log).";
    } else if ("POST".equals(request.getMethod()) && action != null) {
        ClassifierRulesetData d = new ClassifierRulesetData();
        d.id = StringUtils.toInt(request.getParameter("id"));
        d.target = request.getParameter("target");
        d.keyword = request.getParameter("keyword");
        d.points = StringUtils.toInt(request.getParameter("points"));
        d.categoryId = StringUtils.toInt(request.getParameter("category_id"));
        if ("add".equals(action)) {
            message = dao.insert(d) ? "Added." : "Not added: invalid or duplicate rule, or no category.";
        } else if ("save".equals(action)) {
            message = dao.update(d) ? "Saved." : "Not saved: invalid rule.";
        } else if ("delete".equals(action)) {
            message = dao.delete(d.id) ? "Deleted." : "Not deleted.";
        } else if ("deleteAll".equals(action)) {
            message = dao.deleteAll() ? "Deleted." : "Not deleted.";
        } else if ("resetHits".equals(action)) {
            message = dao.resetHits() ? "Hits reset." : "Not reset.";
        } else if ("restore".equals(action)) {
            message = dao.restoreDefault() ? "Default rules restored." : "Not restored (see the log).";
        } else if ("import".equals(action)) {
            Path file = Paths.get(AppPaths.tmpFolder, "classifier-ruleset-import.txt");
            Files.copy(request.getPart("file").getInputStream(), file, StandardCopyOption.REPLACE_EXISTING);
            int n = request.getParameter("keep") != null ? dao.importFile(file.toString(), false) : dao.importFile(file.toString());
            message = n + " rules imported.";
            Files.deleteIfExists(file);
        }
    }
    Map<String, String> targets = dao.getTargetMap();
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
<head><meta charset="utf-8"><title>Classifier rules</title></head>
<body>
<p><a href="admin.jsp">Menu</a></p>
<h1>Classifier rules</h1>
<p><%= h(message) %></p>
<h2>Add</h2>
<form method="post"><input type="hidden" name="action" value="add">
<select name="target"><% for (Map.Entry<String, String> t : targets.entrySet()) { %><option value="<%= h(t.getKey()) %>"><%= h(t.getValue()) %></option><% } %></select>
Keyword (regular expression) <input type="text" name="keyword">
Points <input type="text" name="points" value="1" size="4">
<select name="category_id"><% for (Map.Entry<Integer, String> c : categories.entrySet()) { %><option value="<%= c.getKey() %>"><%= h(c.getValue()) %></option><% } %></select>
<input type="submit" value="Add"></form>
<form method="get">Keyword or category <input type="text" name="kw" value="<%= h(kw) %>"> <input type="submit" value="Search"></form>
<p><%= count %> rows, page <%= dao.page %>.
<% if (dao.page > 1) { %><a href="?<%= h(query) %>page=<%= dao.page - 1 %>">Previous</a><% } %>
<% if (dao.page * dao.limit < count) { %><a href="?<%= h(query) %>page=<%= dao.page + 1 %>">Next</a><% } %></p>
<table border="1">
<tr><th>Category</th><th>Target</th><th>Keyword, points</th><th>Hits</th><th></th></tr>
<% for (ClassifierRulesetData d : dao.selectList()) { %>
<tr><td><%= h(d.categoryName) %></td><td><%= h(targets.get(d.target)) %></td>
<td><form method="post"><input type="hidden" name="action" value="save"><input type="hidden" name="id" value="<%= d.id %>">
<input type="text" name="keyword" value="<%= h(d.keyword) %>"> <input type="text" name="points" value="<%= d.points %>" size="4"> <input type="submit" value="Save"></form></td>
<td><%= d.hits %></td>
<td><form method="post"><input type="hidden" name="action" value="delete"><input type="hidden" name="id" value="<%= d.id %>"><input type="submit" value="Delete"></form></td></tr>
<% } %>
</table>
<form method="post"><input type="hidden" name="action" value="resetHits"><input type="submit" value="Reset hits"></form>
<form method="post"><input type="hidden" name="action" value="deleteAll"><input type="submit" value="Delete all"></form>
<form method="post"><input type="hidden" name="action" value="restore"><input type="submit" value="Restore the default rules"></form>
<h2>Rules file</h2>
<p>Lines of "target,keyword,points,category id". <a href="?action=export">Export</a></p>
<form method="post" enctype="multipart/form-data"><input type="hidden" name="action" value="import">
<input type="file" name="file"> Keep the current rules <input type="checkbox" name="keep" value="1"> <input type="submit" value="Import"></form>
</body>
</html>
