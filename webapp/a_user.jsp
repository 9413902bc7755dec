<%-- title: Users --%>
<%@ include file="/WEB-INF/auth.jspf" %>
<%@ page contentType="text/html; charset=utf-8" import="java.util.*,java.nio.file.*,java.net.URLEncoder,admin.AppPaths,nxd.dao.*,nxd.data.*,nxd.util.CsvFile,nxd.util.DateFormatter,dbutil.lib.StringUtils,org.apache.commons.lang3.StringEscapeUtils" %>
<%!
    static String h(Object o) {
        return o == null ? "" : StringEscapeUtils.escapeHtml4(o.toString());
    }

    /** A policy choice; "none" (0) first when the field may be empty. */
    static String policies(String name, Map<Integer, String> map, int selected, boolean none) {
        StringBuilder b = new StringBuilder("<select name=\"" + name + "\">");
        if (none) {
            b.append("<option value=\"0\">none</option>");
        }
        for (Map.Entry<Integer, String> e : map.entrySet()) {
            b.append("<option value=\"").append(e.getKey()).append('"').append(e.getKey() == selected ? " selected" : "")
                    .append('>').append(h(e.getValue())).append("</option>");
        }
        return b.append("</select>").toString();
    }
%>
<%
    request.setCharacterEncoding("utf-8");
    UserDao dao = new UserDao();
    String message = "";
    String action = request.getParameter("action");
    int id = StringUtils.toInt(request.getParameter("id"));
    String kw = request.getParameter("kw");
    kw = kw == null ? "" : kw.trim();
    if (!kw.isEmpty()) {
        dao.addKw(kw);
    }
    if ("export".equals(action)) {
        dao.limit = Math.max(1, dao.selectCount());
        if (dao.writeCsvFile("users.csv")) {
            response.setContentType("text/csv; charset=utf-8");
            response.setHeader("Content-Disposition", "attachment; filename=\"users.csv\"");
            out.clear();
            out.write(new String(Files.readAllBytes(Paths.get(AppPaths.baseDir, "users.csv")), "utf-8"));
            return;
        }
        message = "Export failed (see the log).";
    } else if ("mobileconfig".equals(action)) {
        Path file = Paths.get(dao.writeMobileConfigFile(id));
        response.setContentType("application/x-apple-aspen-config; charset=utf-8");
        response.setHeader("Content-Disposition", "attachment; filename=\"" + file.getFileName() + "\"");
        out.clear();
        out.write(new String(Files.readAllBytes(file), "utf-8"));
        return;
    } else if ("POST".equals(request.getMethod()) && action != null) {
        boolean ok = false;
        if ("add".equals(action) || "update".equals(action)) {
            UserData d = "add".equals(action) ? new UserData() : dao.selectOne(id);
            String passwd = request.getParameter("passwd");
            if ("add".equals(action)) {
                d.name = request.getParameter("name");
                d.grpId = StringUtils.toInt(request.getParameter("grp_id"));
                d.passwd = passwd;
            } else if (passwd != null && !passwd.isEmpty()) {
                d.passwd = passwd;
            }
            d.description = request.getParameter("description");
            d.policyId = StringUtils.toInt(request.getParameter("policy_id"));
            d.ftPolicyId = StringUtils.toInt(request.getParameter("ft_policy_id"));
            d.expDate = DateFormatter.fromDisplay(request.getParameter("exp_date")).replaceAll("\\D", "");
            d.token = request.getParameter("token");
            ok = "add".equals(action) ? dao.insert(d) : dao.update(d);
        } else if ("delete".equals(action)) {
            ok = dao.delete(id);
            id = 0;
        } else if ("newToken".equals(action)) {
            ok = dao.newToken(id);
        } else if ("addIp".equals(action)) {
            UserIpData ip = new UserIpData();
            ip.userId = id;
            ip.startIp = request.getParameter("start_ip");
            ip.endIp = request.getParameter("end_ip");
            ok = dao.addIp(ip);
        } else if ("deleteIp".equals(action)) {
            ok = dao.deleteIp(StringUtils.toInt(request.getParameter("ip_id")));
        } else if ("addMac".equals(action)) {
            UserMacData mac = new UserMacData();
            mac.userId = id;
            mac.mac = request.getParameter("mac");
            ok = dao.addMac(mac);
        } else if ("deleteMac".equals(action)) {
            ok = dao.deleteMac(StringUtils.toInt(request.getParameter("mac_id")));
        } else if ("joinGroup".equals(action)) {
            ok = dao.joinGroup(id, request.getParameterValues("grp_id"));
        } else if ("withdrawGroup".equals(action)) {
            ok = dao.withdrawGroup(id, StringUtils.toInt(request.getParameter("grp_id")));
        } else if ("deleteMass".equals(action)) {
            ok = dao.deleteMassImportedUsers();
        } else if ("import".equals(action)) {
            // lines of name,password,description,group after a header line; users are marked as mass imported
            Path file = Paths.get(AppPaths.tmpFolder, "user-import.csv");
            Files.copy(request.getPart("file").getInputStream(), file, StandardCopyOption.REPLACE_EXISTING);
            GroupDao groupDao = new GroupDao();
            int added = 0;
            for (Object[] row : CsvFile.read(file.toString()).stream().skip(1).toList()) {
                UserData d = new UserData();
                d.name = row[0].toString();
                d.passwd = row.length > 1 ? row[1].toString() : "";
                d.description = row.length > 2 ? row[2].toString() : "";
                GroupData g = row.length > 3 && !row[3].toString().isEmpty() ? groupDao.selectOneByName(row[3].toString()) : null;
                d.grpId = g == null ? 0 : g.id;
                d.policyId = 1;
                d.massFlag = true;
                added += dao.insert(d) ? 1 : 0;
            }
            Files.deleteIfExists(file);
            dao.reloadUserDic();
            ok = added > 0;
            message = added + " users imported. ";
        }
        message += ok ? "Done." : "Failed (see the log).";
    }
    UserData one = id > 0 ? dao.selectOne(id) : null;
    Map<Integer, String> policyMap = dao.getPolicyIdNameMap();
    dao.page = Math.max(1, StringUtils.toInt(request.getParameter("page")));
    int count = dao.selectCount();
    String query = "kw=" + URLEncoder.encode(kw, "utf-8") + "&";
    UserData form = one == null ? new UserData() : one;
    if (one == null) {
        form.policyId = 1;
    }
%>
<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>Users</title></head>
<body>
<p><a href="admin.jsp">Menu</a></p>
<h1>Users</h1>
<p><%= h(message) %></p>
<h2><%= one == null ? "Add a user" : "User " + h(one.name) + (one.ldapId > 0 ? " (LDAP)" : "") %></h2>
<form method="post"><input type="hidden" name="action" value="<%= one == null ? "add" : "update" %>"><input type="hidden" name="id" value="<%= form.id %>">
<table>
<% if (one == null) { %>
<tr><td>Name</td><td><input type="text" name="name"></td></tr>
<tr><td>Group</td><td><select name="grp_id"><option value="0">none</option>
<% for (GroupData g : UserDao.getAvailGroups(0)) { %><option value="<%= g.id %>"><%= h(g.name) %></option><% } %></select></td></tr>
<% } %>
<tr><td>Password<%= one == null ? "" : " (empty: unchanged)" %></td><td><input type="password" name="passwd"></td></tr>
<tr><td>Description</td><td><input type="text" name="description" value="<%= h(form.description) %>"></td></tr>
<tr><td>Work-time policy</td><td><%= policies("policy_id", policyMap, form.policyId, false) %></td></tr>
<tr><td>Free-time policy</td><td><%= policies("ft_policy_id", policyMap, form.ftPolicyId, true) %></td></tr>
<tr><td>Expiration (<%= h(DateFormatter.getDisplayFormat(true)) %>)</td><td><input type="text" name="exp_date" value="<%= h(form.getExpDate()) %>"></td></tr>
<tr><td>Login token<%= one == null ? " (empty: generated)" : "" %></td><td><input type="text" name="token" value="<%= h(form.token) %>"></td></tr>
</table>
<input type="submit" value="<%= one == null ? "Add" : "Save" %>"></form>
<% if (one != null) { %>
<form method="post"><input type="hidden" name="action" value="newToken"><input type="hidden" name="id" value="<%= one.id %>"><input type="submit" value="New token"></form>
<p><a href="?action=mobileconfig&amp;id=<%= one.id %>">Mobile config file</a></p>
<h3>IP ranges</h3>
<table border="1">
<% for (UserIpData ip : one.ipList) { %>
<tr><td><%= h(ip.startIp) %></td><td><%= h(ip.endIp) %></td><td><form method="post"><input type="hidden" name="action" value="deleteIp"><input type="hidden" name="id" value="<%= one.id %>"><input type="hidden" name="ip_id" value="<%= ip.id %>"><input type="submit" value="Delete"></form></td></tr>
<% } %>
</table>
<form method="post"><input type="hidden" name="action" value="addIp"><input type="hidden" name="id" value="<%= one.id %>">
Start IP <input type="text" name="start_ip"> End IP <input type="text" name="end_ip"> <input type="submit" value="Add"></form>
<h3>MAC addresses</h3>
<table border="1">
<% for (UserMacData mac : one.macList) { %>
<tr><td><%= h(mac.mac) %></td><td><form method="post"><input type="hidden" name="action" value="deleteMac"><input type="hidden" name="id" value="<%= one.id %>"><input type="hidden" name="mac_id" value="<%= mac.id %>"><input type="submit" value="Delete"></form></td></tr>
<% } %>
</table>
<form method="post"><input type="hidden" name="action" value="addMac"><input type="hidden" name="id" value="<%= one.id %>">
MAC <input type="text" name="mac"> <input type="submit" value="Add"></form>
<h3>Groups</h3>
<table border="1">
<% for (GroupData g : one.groupList) { %>
<tr><td><%= h(g.name) %></td><td><form method="post"><input type="hidden" name="action" value="withdrawGroup"><input type="hidden" name="id" value="<%= one.id %>"><input type="hidden" name="grp_id" value="<%= g.id %>"><input type="submit" value="Leave"></form></td></tr>
<% } %>
</table>
<form method="post"><input type="hidden" name="action" value="joinGroup"><input type="hidden" name="id" value="<%= one.id %>">
<select name="grp_id"><% for (GroupData g : UserDao.getAvailGroups(one.id)) { %><option value="<%= g.id %>"><%= h(g.name) %></option><% } %></select>
<input type="submit" value="Join"></form>
<% } %>
<h2>Users</h2>
<form method="get">Name, description, token or IP <input type="text" name="kw" value="<%= h(kw) %>"> <input type="submit" value="Search"></form>
<p><%= count %> rows, page <%= dao.page %>.
<% if (dao.page > 1) { %><a href="?<%= query %>page=<%= dao.page - 1 %>">Previous</a><% } %>
<% if (dao.page * dao.limit < count) { %><a href="?<%= query %>page=<%= dao.page + 1 %>">Next</a><% } %>
<a href="?<%= query %>action=export">Export CSV</a></p>
<table border="1">
<tr><th>Name</th><th>Description</th><th>Policy</th><th>Free-time policy</th><th>Groups</th><th>IP</th><th>Token</th><th>Expiration</th><th></th></tr>
<% for (UserData d : dao.selectList()) { %>
<tr><td><a href="?id=<%= d.id %>"><%= h(d.name) %></a></td><td><%= h(d.description) %></td><td><%= h(d.policyName) %></td><td><%= h(d.ftPolicyName) %></td>
<td><%= h(d.getGroupLine()) %></td><td><%= h(d.getIpLine()) %></td><td><%= h(d.token) %></td><td><%= h(d.getExpDate()) %></td>
<td><form method="post"><input type="hidden" name="action" value="delete"><input type="hidden" name="id" value="<%= d.id %>"><input type="submit" value="Delete"></form></td></tr>
<% } %>
</table>
<h2>Import</h2>
<p>A CSV file: a header line, then lines of name,password,description,group (group optional). Imported users change their password at the first login.</p>
<form method="post" enctype="multipart/form-data"><input type="hidden" name="action" value="import">
<input type="file" name="file"> <input type="submit" value="Import"></form>
<form method="post"><input type="hidden" name="action" value="deleteMass"><input type="submit" value="Delete all imported users"></form>
</body>
</html>
