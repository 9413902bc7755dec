<%--
  Admin console entry: login, logout and the menu.

  Login: the client IP must be in the GUI access-control list (allowed_ip.login_allowed, held by
  nxd.data.AllowedIpList; an empty list lets every IP in). Then either the admin row (name and
  admin_pw, the SHA-1 hex of the password) or a sub-admin (SubAdminDao) must match. A login sets the
  session attributes "admin" (the login name; WEB-INF/auth.jspf refuses a request without it) and,
  for a sub-admin, "subAdmin" (its SubAdminData; the menu and auth.jspf keep it to the pages of its
  areas, WEB-INF/areas.jspf). Logins, failed logins and logouts go to the admin
  activity log. admin.jsp?action=logout ends the session.

  Menu convention: every file under webapp/ named a_<name>.jsp is listed, sorted by file name. Its
  link text is the title given by a JSP comment that fills the page's first line and starts
  "<%-- title: " (e.g. <%-- title: Access control, closed on the same line), or, without one,
  <name> (the file name without "a_" and ".jsp"). Each a_*.jsp then includes
  /WEB-INF/auth.jspf (its second line when it has a title, else its first). File import forms post
  multipart/form-data; request.getPart(name) works in every page (META-INF/context.xml).
--%>
<%@ page contentType="text/html; charset=utf-8" import="java.io.*,java.util.*,java.nio.file.*,admin.DbPool,dbutil.lib.Database,nxd.dao.*,nxd.data.*,org.apache.commons.codec.digest.DigestUtils,org.apache.commons.lang3.StringEscapeUtils" %>
<%@ include file="/WEB-INF/areas.jspf" %>
<%!
    static void record(String uname, String ip, String action) {
        AdminActivityData a = new AdminActivityData();
        a.uname = uname;
        a.cltIp = ip;
        a.upage = "admin.jsp";
        a.action = action;
        new AdminActivityDao().insert(a);
    }
%>
<%
    request.setCharacterEncoding("utf-8");
    String ip = request.getRemoteAddr();
    if (ip.startsWith("0:0:0:0:0:0:0:1")) {
        ip = "127.0.0.1";
    }
    String message = "";

    if ("logout".equals(request.getParameter("action"))) {
        Object name = session.getAttribute("admin");
        if (name != null) {
            record(name.toString(), ip, "logout");
        }
        session.invalidate();
        response.sendRedirect("admin.jsp");
        return;
    }

    String uname = request.getParameter("uname");
    String passwd = request.getParameter("passwd");
    if ("POST".equals(request.getMethod()) && uname != null && passwd != null) {
        if (!AllowedIpList.getInstance().isLoginAllowed(ip)) {
            message = "Login not allowed from " + ip + ".";
        } else {
            boolean ok;
            try (Database db = DbPool.getInstance().getConfigDb()) {
                ok = db.queryInt("select count(*) from admin where name = ? and admin_pw = ?",
                        uname, DigestUtils.sha1Hex(passwd)) > 0;
            }
            SubAdminData sub = null;
            if (!ok) {
                SubAdminDao subDao = new SubAdminDao();
                sub = subDao.selectOneByName(uname);
                ok = sub != null && subDao.isAdminPw(passwd, sub.id);
            }
            if (ok) {
                session.setAttribute("admin", uname);
                session.setAttribute("subAdmin", sub);
                record(uname, ip, "login");
                response.sendRedirect("admin.jsp");
                return;
            }
            record(uname, ip, "login failed");
            message = "Wrong name or password.";
        }
    }
%>
<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>Admin</title></head>
<body>
<% if (session.getAttribute("admin") == null) { %>
<h1>Admin login</h1>
<p><%= StringEscapeUtils.escapeHtml4(message) %></p>
<form method="post" action="admin.jsp">
<table>
<tr><td>Name</td><td><input type="text" name="uname"></td></tr>
<tr><td>Password</td><td><input type="password" name="passwd"></td></tr>
</table>
<input type="submit" value="Login">
</form>
<% } else { %>
<h1>Admin</h1>
<p>Logged in as <%= StringEscapeUtils.escapeHtml4(session.getAttribute("admin").toString()) %>. <a href="admin.jsp?action=logout">Logout</a></p>
<ul>
<%
    File[] files = new File(application.getRealPath("/")).listFiles();
    List<String> pages = new ArrayList<>();
    for (File f : files == null ? new File[0] : files) {
        if (f.getName().startsWith("a_") && f.getName().endsWith(".jsp")
                && mayUse((SubAdminData) session.getAttribute("subAdmin"), f.getName())) {
            pages.add(f.getName());
        }
    }
    Collections.sort(pages);
    for (String p : pages) {
        String title = p.substring(2, p.length() - 4);
        try (BufferedReader r = Files.newBufferedReader(Paths.get(application.getRealPath("/" + p)))) {
            String first = r.readLine();
            if (first != null && first.startsWith("<" + "%-- title:") && first.endsWith("--%" + ">")) {
                title = first.substring(11, first.length() - 4).trim();
            }
        }
%>
<li><a href="<%= p %>"><%= StringEscapeUtils.escapeHtml4(title) %></a></li>
<% } %>
</ul>
<% } %>
</body>
</html>
