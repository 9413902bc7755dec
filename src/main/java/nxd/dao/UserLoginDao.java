/*
 * Authenticates a web user and manages the login state that the reclassify service keeps for the
 * caller's IP address. A login first checks the password hash stored in the user table and, only
 * if that fails, tries an LDAP bind. On success it registers the requester's address with an MD5
 * of the lowercased name and can announce the login with a "/L" message. The constructor fixes the
 * caller's address and whether this node is a slave, and later calls use both values. Session
 * counts and IP lookups come from the shared LoginSessionRegistry singleton.
 */
package nxd.dao;

import javax.servlet.http.HttpServletRequest;

import admin.AppConfig;
import nxd.data.UserData;
import nxd.session.LoginSessionRegistry;
import nxd.ldapsync.LdapAgent;
import nxd.talkie.IpSessionService;
import nxd.net.MasterConnector;
import nxd.util.PasswordHash;
import dbutil.lib.Database;
import dbutil.lib.FileUtil;
import dbutil.lib.RowSet;
import dbutil.lib.StringUtils;

import org.apache.commons.codec.digest.DigestUtils;

public class UserLoginDao extends FirstDao {

  private HttpServletRequest request = null;
  private boolean slave = false;
  /**
   * Stays null when the constructor gets a null request, as UserTestDao.findUser does; findUser
   * never reads it.
   */
  private String remoteAddr = null;

  public UserLoginDao(HttpServletRequest r) {
    ClusterDao clusterDao = new ClusterDao();
    // Decided once per instance; createIpSession uses it to choose which service to call.
    slave = clusterDao.isSlave();
    if (r != null) {
      request = r;
      remoteAddr = request.getRemoteAddr();
    }
  }

  /**
   * Matches the name case-insensitively and leaves the hash comparison to PasswordHash.matches
   * with the stored value.
   */
  private boolean checkLocalPassword(String uname, String passw) {
    Database dbConfig = DaoUtil.getDbConfig();
    String sql = "select passwd from user where lower(name) = ?";
    Object[] vars = {uname.toLowerCase()};
    String stored = dbConfig.queryString(sql, vars);
    dbConfig.close();
    return PasswordHash.matches(passw, stored);
  }

  /**
   * Returns false when a row with this name has ldap_id 0, so local accounts never fall through to
   * an LDAP bind.
   */
  private boolean checkLdapPassword(String uname, String passw) {
    Database dbConfig = DaoUtil.getDbConfig();
    String sql = "select count(*) from user where lower(name) = ? and ldap_id = 0";
    Object[] vars = {uname.toLowerCase()};
    int cnt = dbConfig.queryInt(sql, vars);
    if (cnt > 0) {
      dbConfig.close();
      return false;
    }
    sql = "select ldap_id, ldap_dn from user"
        + " where lower(name) = ?";
    vars[0] = uname.toLowerCase();
    RowSet rs = dbConfig.queryRowSet(sql, vars);
    int ldapId = 0;
    String dnPtn = "";
    // With no matching row, ldapId stays 0 and the method returns false below.
    if (rs != null) {
      ldapId = rs.getInt("ldap_id");
      dnPtn = rs.getString("ldap_dn");
      rs.close();
    }
    dbConfig.close();
    if (ldapId == 0) {
      return false;
    }

    // bind with the stored DN if there is one, otherwise with the user name
    LdapAgent agent = null;
    if (StringUtils.isNotEmpty(dnPtn)) {
      agent = new LdapAgent(ldapId, dnPtn, passw);
    } else {
      agent = new LdapAgent(ldapId, uname, passw);
    }
    // A successful bind is taken as a correct password; the agent is closed on both branches.
    if (agent.connectAnyBind()) {
      agent.close();
      return true;
    } else {
      agent.close();
      return false;
    }
  }

  public int getWebLoginLimit() {
    AppConfig c = AppConfig.getInstance();
    return c.webLoginLimit;
  }

  public int countLoginSession(String uname) {
    // Empty names give 0 without asking the registry.
    if (StringUtils.isEmpty(uname)) {
      return 0;
    }
    return LoginSessionRegistry.getInstance().countSessions(uname);
  }

  public boolean hasActiveLoginSession(String uname) {
    return LoginSessionRegistry.getInstance().hasActiveSession(remoteAddr, uname);
  }

  public boolean login(String uname, String passw) {
    if (StringUtils.isEmpty(uname) || StringUtils.isEmpty(passw)) {
      return false;
    }
    // The || short-circuits, so LDAP is tried only after the local check fails.
    if (checkLocalPassword(uname, passw) || checkLdapPassword(uname, passw)) {
      boolean succ = false;
      // Lowercasing first makes "Alice" and "alice" produce the same key for the reclassify
      // service.
      String md5uname = DigestUtils.md5Hex(uname.toLowerCase());
      succ = reclassifyService.login(remoteAddr, md5uname);
      if (!succ) {
        logger.error("UserLoginDao.login, Login failed with localTalkie,"
            + " uname = {}, md5uname = {}.", uname, md5uname);
      } else {
        AppConfig c = AppConfig.getInstance();
        // The "/L name address" notice goes out only after a successful login, and not when
        // skipLoginNotify is set.
        if (!c.skipLoginNotify) {
          reclassifyService.send(String.format("/L %s %s", uname, remoteAddr));
        }
      }
      return succ;
    }
    return false;
  }

  public void logout() {
    reclassifyService.send(String.format("/LO %s", remoteAddr));
  }

  /**
   * Only emptiness is checked here; the credentials go straight to the service.
   */
  public boolean createIpSession(String uname, String passw) {
    if (StringUtils.isEmpty(uname) || StringUtils.isEmpty(passw)) {
      return false;
    }
    // a slave node creates the session on the master
    IpSessionService service = reclassifyService;
    if (slave) {
      service = MasterConnector.getInstance();
    }

    return service.createIpSession(uname, passw);
  }

  public boolean createIpSessionByToken(String usrName, String token) {
    if (StringUtils.isEmpty(usrName) || StringUtils.isEmpty(token)) {
      return false;
    }
    // Always uses the local reclassify service, even on a slave node.
    return reclassifyService.createIpSessionByToken(remoteAddr, usrName, token);
  }

  public boolean deleteIpSession(String uname) {
    if (StringUtils.isEmpty(uname)) {
      return false;
    }
    // Sends the same "/LO" message as logout, keyed by the caller's address; the name is only
    // checked for emptiness and is not sent.
    reclassifyService.send(String.format("/LO %s", remoteAddr));
    return true;
  }

  public String findUser(String safeHost) {
    if (StringUtils.isEmpty(safeHost)) {
      return "";
    }
    String uname = reclassifyService.findUser(safeHost);
    // The "/NOTFOUND" reply and a null reply both become an empty string.
    if (uname == null || uname.equals("/NOTFOUND")) {
      return "";
    }
    return uname;
  }

  public static boolean isAuthedIp(String remoteAddr) {
    if (remoteAddr.startsWith("0:0:0:0:0:0:0:1")) {
      remoteAddr = "127.0.0.1";
    }
    return LoginSessionRegistry.getInstance().findByIp(remoteAddr) != null;
  }

  public boolean needPwchg(String uname) {
    AppConfig c = AppConfig.getInstance();
    // With no block,password.jsp page under the web directory, no change is ever required.
    if (!FileUtil.exists(c.getWebDir() + "/block,password.jsp")) {
      return false;
    }
    UserDao dao = new UserDao();
    UserData data = dao.selectOneByName(uname);
    // Requires a user with massFlag set and pwchgCnt of zero; an unknown user gives false.
    return (data != null && data.massFlag && data.pwchgCnt == 0);
  }
}
