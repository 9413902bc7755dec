<%-- title: Policies --%>
<%@ include file="/WEB-INF/auth.jspf" %>
<%@ page contentType="text/html; charset=utf-8" import="java.util.*,java.lang.reflect.Field,java.net.URLEncoder,nxd.dao.*,nxd.data.*,dbutil.lib.StringUtils,org.apache.commons.lang3.StringEscapeUtils" %>
<%!
    static String h(Object o) {
        return o == null ? "" : StringEscapeUtils.escapeHtml4(o.toString());
    }

    /** The PolicyData fields the edit form shows, with their labels: text fields, then check boxes. */
    static final String[][] FIELDS = { { "description", "Description" }, { "points", "Points" },
            { "quota", "Quota" }, { "bwdtLimit", "Bandwidth limit" },
            { "maxDomainLen", "Max domain length" }, { "safeMode", "Safe search (0 off, 1 moderate, 2 strict)" },
            { "btStime", "Block time start (HHmm)" }, { "btEtime", "Block time end (HHmm)" },
            { "enableFilter", "Enable filter" }, { "blockAll", "Block all" }, { "blockUnclass", "Block unclassified" },
            { "logOnly", "Log only" }, { "quotaAll", "Quota on all domains" }, { "adRemove", "Remove ads" },
            { "blockCovertChan", "Block covert channels" }, { "blockMailerWorm", "Block mailer worms" },
            { "blockDnsRebinding", "Block DNS rebinding" }, { "blockCNameCloaking", "Block CNAME cloaking" },
            { "aRecordOnly", "A records only" }, { "disableApplicationControl", "Disable application control" },
            { "disableProxy", "Disable proxy" }, { "safeModeWithoutYoutube", "Safe search without YouTube" } };

    static void read(PolicyData d, HttpServletRequest request) throws Exception {
        for (String[] f : FIELDS) {
            Field field = PolicyData.class.getField(f[0]);
            String v = request.getParameter(f[0]);
            if (field.getType() == boolean.class) {
                field.setBoolean(d, v != null);
            } else if (field.getType() == int.class) {
                field.setInt(d, StringUtils.toInt(v));
            } else if (field.getType() == long.class) {
                field.setLong(d, org.apache.commons.lang3.math.NumberUtils.toLong(v));
            } else {
                field.set(d, v);
            }
        }
        d.blockCategoryArr = request.getParameterValues("block_category");
        d.quotaCategoryArr = request.getParameterValues("quota_category");
    }

    static String row(PolicyData d, String[] f) throws Exception {
        Object v = PolicyData.class.getField(f[0]).get(d);
        String input = v instanceof Boolean
                ? "<input type=\"checkbox\" name=\"" + f[0] + "\" value=\"1\"" + ((Boolean) v ? " checked" : "") + ">"
                : "<input type=\"text\" name=\"" + f[0] + "\" value=\"" + h(v) + "\">";
        return "<tr><td>" + h(f[1]) + "</td><td>" + input + "</td></tr>";
    }
%>
<%
    request.setCharacterEncoding("utf-8");
    PolicyDao dao = new PolicyDao();
    String message = "";
    String action = request.getParameter("action");
    int id = StringUtils.toInt(request.getParameter("id"));
    if ("POST".equals(request.getMethod()) && action != null) {
        boolean ok = false;
        if ("add".equals(action)) {
            PolicyData d = new PolicyData();
            d.name = request.getParameter("name");
            d.description = request.getParameter("description");
            d.copyId = StringUtils.toInt(request.getParameter("copy_id"));
            ok = dao.insert(d);
        } else if ("update".equals(action)) {
            PolicyData d = dao.selectOne(id);
            read(d, request);
            ok = dao.update(d);
        } else if ("delete".equals(action)) {
            ok = dao.delete(id);
            id = 0;
        }
        message = ok ? "Done." : "Failed (see the log).";
    }
    PolicyData one = id > 0 ? dao.selectOne(id) : null;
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
<head><meta charset="utf-8"><title>Policies</title></head>
<body>
<p><a href="admin.jsp">Menu</a> <a href="a_policy_options.jsp">Policy options</a></p>
<h1>Policies</h1>
<p><%= h(message) %></p>
<% if (one != null) { %>
<h2>Policy <%= h(one.name) %><%= one.systemFlag ? " (system)" : "" %></h2>
<form method="post"><input type="hidden" name="action" value="update"><input type="hidden" name="id" value="<%= one.id %>">
<table>
<% for (String[] f : FIELDS) { %><%= row(one, f) %>
<% } %>
</table>
<table border="1">
<tr><th>Category</th><th>Block</th><th>Quota</th></tr>
<%
    List<String> blocked = Arrays.asList(one.blockCategory.split(","));
    List<String> quota = Arrays.asList(one.quotaCategory.split(","));
    for (CategoryData c : new CategorySystemDao().selectList()) {
        String cid = String.valueOf(c.id);
%>
<tr><td><%= h(c.name) %></td><td><input type="checkbox" name="block_category" value="<%= cid %>"<%= blocked.contains(cid) ? " checked" : "" %>></td>
<td><input type="checkbox" name="quota_category" value="<%= cid %>"<%= quota.contains(cid) ? " checked" : "" %>></td></tr>
<% } %>
</table>
<input type="submit" value="Save"></form>
<% } %>
<h2>Add a policy</h2>
<form method="post"><input type="hidden" name="action" value="add">
Name <input type="text" name="name"> Description <input type="text" name="description">
Copy settings from <select name="copy_id"><option value="0">none</option>
<% for (PolicyData p : dao.selectListAll()) { %><option value="<%= p.id %>"><%= h(p.name) %></option><% } %></select>
<input type="submit" value="Add"></form>
<h2>Policies</h2>
<form method="get">Name or description <input type="text" name="kw" value="<%= h(kw) %>"> <input type="submit" value="Search"></form>
<p><%= count %> rows, page <%= dao.page %>.
<% if (dao.page > 1) { %><a href="?<%= query %>page=<%= dao.page - 1 %>">Previous</a><% } %>
<% if (dao.page * dao.limit < count) { %><a href="?<%= query %>page=<%= dao.page + 1 %>">Next</a><% } %></p>
<table border="1">
<tr><th>Name</th><th>Description</th><th>Filter</th><th>Block all</th><th>Blocked categories</th><th></th></tr>
<% for (PolicyData d : dao.selectList()) { %>
<tr><td><a href="?id=<%= d.id %>"><%= h(d.name) %></a></td><td><%= h(d.description) %></td><td><%= d.enableFilter ? "on" : "off" %></td><td><%= d.blockAll ? "yes" : "no" %></td><td><%= h(d.blockCategory) %></td>
<td><% if (!d.systemFlag) { %><form method="post"><input type="hidden" name="action" value="delete"><input type="hidden" name="id" value="<%= d.id %>"><input type="submit" value="Delete"></form><% } %></td></tr>
<% } %>
</table>
</body>
</html>
