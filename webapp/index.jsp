<%--
  What a client redirected to this server sees (any path: WEB-INF/web.xml sends 404s here). The
  host it asked for is the Host header, its address the remote address.
  - the admin domain: the admin console (admin.jsp);
  - a blocked domain (LastError has an error for client and domain): the block page with the reason;
  - the logout domain, or ?action=logout: logged out, then the login page;
  - the login domain, or login enabled and the client not logged in: the login page; a posted
    uname/passw logs in (UserLoginDao.login; uname/token through createIpSessionByToken), then the
    password page when the user must change the password (needPwchg), else the welcome page;
  - posted newpw/newpw2 with uname/passw: the password change (UserDao.updatePw);
  - a logged-in client: the welcome page.
  The pages are the block_page templates that BlockPageDao.writeCache writes as block,<page>.jsp;
  they read the request attributes domain, reason, user, clientIp, policy, category, group, message.
--%>
<%@ page contentType="text/html; charset=utf-8" import="java.io.File,admin.AppConfig,app.dns.handler.LastError,app.dns.handler.NxError,nxd.dao.UserDao,nxd.dao.UserLoginDao,org.apache.commons.lang3.StringEscapeUtils" %>
<%
    request.setCharacterEncoding("utf-8");
    AppConfig settings = AppConfig.getInstance();
    String host = request.getServerName();
    String ip = request.getRemoteAddr();
    if (ip.startsWith("0:0:0:0:0:0:0:1")) {
        ip = "127.0.0.1";
    }
    if (settings.isAdminDomain(host)) {
        response.sendRedirect("/admin.jsp");
        return;
    }

    UserLoginDao dao = new UserLoginDao(request);
    String uname = request.getParameter("uname");
    String passw = request.getParameter("passw");
    String newpw = request.getParameter("newpw");
    String token = request.getParameter("token");
    String view = null;
    String message = "";

    if ("POST".equals(request.getMethod()) && newpw != null) {
        UserDao userDao = new UserDao();
        if (userDao.selectOneByNameAndPassword(uname, passw) == null) {
            message = "Wrong user name or password.";
            view = "password";
        } else if (newpw.isEmpty() || !newpw.equals(request.getParameter("newpw2"))) {
            message = "The new passwords are empty or differ.";
            view = "password";
        } else if (userDao.updatePw(uname, newpw)) {
            message = "Password changed.";
            view = "welcome";
        } else {
            message = "Password not changed.";
            view = "password";
        }
    } else if (uname != null && (passw != null || token != null)) {
        int limit = dao.getWebLoginLimit();
        if (limit > 0 && !dao.hasActiveLoginSession(uname) && dao.countLoginSession(uname) >= limit) {
            message = "Too many login sessions for " + uname + ".";
            view = "login";
        } else if (token != null ? dao.createIpSessionByToken(uname, token) : dao.login(uname, passw)) {
            view = token == null && dao.needPwchg(uname) ? "password" : "welcome";
        } else {
            message = "Login failed.";
            view = "login";
        }
    } else if ("logout".equals(request.getParameter("action")) || settings.isLogoutDomain(host)) {
        dao.logout();
        message = "You have logged out.";
        view = "login";
    } else {
        NxError error = LastError.getInstance().getError(ip, host);
        if (error != null) {
            request.setAttribute("domain", StringEscapeUtils.escapeHtml4(error.domain));
            request.setAttribute("reason", StringEscapeUtils.escapeHtml4(error.reasonDetail));
            request.setAttribute("user", StringEscapeUtils.escapeHtml4(error.userName));
            request.setAttribute("policy", StringEscapeUtils.escapeHtml4(error.policyName));
            request.setAttribute("category", StringEscapeUtils.escapeHtml4(error.categoryLine));
            request.setAttribute("group", StringEscapeUtils.escapeHtml4(error.groupLine));
            view = "block";
        } else if (UserLoginDao.isAuthedIp(ip)) {
            view = "welcome";
        } else if (settings.isLoginDomain(host) || settings.enableLogin) {
            view = "login";
        }
    }

    if (view != null) {
        if (request.getAttribute("user") == null) {
            String user = uname != null ? uname : dao.findUser(ip);
            request.setAttribute("user", StringEscapeUtils.escapeHtml4(user));
        }
        request.setAttribute("clientIp", ip);
        request.setAttribute("message", StringEscapeUtils.escapeHtml4(message));
        if (new File(settings.getWebappDir(), "block," + view + ".jsp").isFile()) {
            request.getRequestDispatcher("/block," + view + ".jsp").forward(request, response);
            return;
        }
    }
%>
<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>DNS filtering server</title></head>
<body>
<% if (view != null) { %>
<p><%= view %>: <%= request.getAttribute("message") %> <%= request.getAttribute("reason") == null ? "" : request.getAttribute("reason") %></p>
<% } %>
<p><a href="/admin.jsp">Admin console</a></p>
</body>
</html>
