<%-- title: Cluster --%>
<%@ include file="/WEB-INF/auth.jspf" %>
<%@ page contentType="text/html; charset=utf-8" import="nxd.dao.*,nxd.data.*,dbutil.lib.StringUtils,org.apache.commons.lang3.StringEscapeUtils" %>
<%!
    static String h(Object o) {
        return o == null ? "" : StringEscapeUtils.escapeHtml4(o.toString());
    }
%>
<%
    request.setCharacterEncoding("utf-8");
    ClusterDao dao = new ClusterDao();
    String message = "";
    String action = request.getParameter("action");
    if ("POST".equals(request.getMethod()) && "save".equals(action)) {
        ClusterData d = new ClusterData();
        d.clusterMode = StringUtils.toInt(request.getParameter("cluster_mode"));
        d.masterIp = request.getParameter("master_ip");
        d.slaveIp = request.getParameter("slave_ip");
        message = dao.update(d) ? "Saved; the new mode is used after a restart." : "Not saved.";
    } else if ("POST".equals(request.getMethod()) && "delete".equals(action)) {
        message = dao.delete(StringUtils.toInt(request.getParameter("id"))) ? "Deleted." : "Not deleted.";
    }
    ClusterData d = dao.selectOne();
%>
<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>Cluster</title></head>
<body>
<p><a href="admin.jsp">Menu</a></p>
<h1>Cluster</h1>
<p><%= h(message) %></p>
<p>This node is <%= dao.isMaster() ? "the master" : dao.isSlave() ? "a slave" : "stand-alone" %>.</p>
<form method="post"><input type="hidden" name="action" value="save">
<table>
<tr><td>Mode</td><td><select name="cluster_mode">
<% for (String[] m : new String[][] { { "0", "Stand-alone" }, { "1", "Master" }, { "2", "Slave" } }) { %>
<option value="<%= m[0] %>"<%= m[0].equals(d.clusterMode + "") ? " selected" : "" %>><%= m[1] %></option>
<% } %>
</select></td></tr>
<tr><td>Master IP (on a slave)</td><td><input type="text" name="master_ip" value="<%= h(d.masterIp) %>"></td></tr>
<tr><td>Slave IPs, comma separated (on the master)</td><td><input type="text" name="slave_ip" value="<%= h(d.slaveIp) %>"></td></tr>
</table>
<input type="submit" value="Save"></form>
<h2>Nodes (<%= dao.selectNodeCount() %>)</h2>
<table border="1">
<tr><th>Node IP</th><th>Last report</th><th>Requests</th><th>Blocked</th><th>Users</th><th>Client IPs</th><th></th></tr>
<% for (NodeData n : dao.selectNodeList()) { %>
<tr><td><%= h(n.nodeIp) %></td><td><%= h(n.atime) %></td><td><%= n.reqCnt %></td><td><%= n.blockCnt %></td><td><%= n.userCnt %></td><td><%= n.cltIpCnt %></td>
<td><form method="post"><input type="hidden" name="action" value="delete"><input type="hidden" name="id" value="<%= n.id %>"><input type="submit" value="Delete"></form></td></tr>
<% } %>
</table>
</body>
</html>
