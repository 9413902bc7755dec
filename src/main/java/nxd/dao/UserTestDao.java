/*
 * Reads a user's live state from the reclassify service and resets its quota, bandwidth and
 * login-session counters there. The test reply is one string of ", "-separated "key : value"
 * pieces, which test parses into a UserTestData and completes with the session count from
 * LoginSessionRegistry. Each reset treats a null reply or one starting with "/ERR" as failure and
 * logs it.
 */
package nxd.dao;

import nxd.data.UserTestData;
import nxd.session.LoginSessionRegistry;
import dbutil.lib.StringUtils;

public class UserTestDao extends FirstDao {

  public UserTestData test(String name) {
    String result = reclassifyService.testUser(name);
    // An unknown user gets an empty UserTestData, without even the name set.
    if (result == null || result.startsWith("/NOTFOUND")) {
      logger.error("UTDt, Couldn't find the user, name = {}", name);
      return new UserTestData();
    }

    String s_grp = "", s_pname = "";
    String s_appPname = "";
    String s_quota = "", s_quotaCnt = "";
    String s_bwdtLimit = "", s_bwdtConsumed = "";
    // isFreeTime and the session TTL default to "0", so keys missing from the reply become false
    // and 0.
    String s_isFreeTime = "0";
    String s_loginUsrTtl = "0";
    // The reply is split on ", " so that a value containing a bare comma stays in one piece.
    String[] lines = result.split(", ");
    for (String line : lines) {
      if (line.startsWith("grp : ")) {
        // Group names arrive joined by bare commas and are spaced for display, e.g. "grp : a,b"
        // becomes "a, b".
        s_grp = line.replaceFirst("grp : ", "").replaceAll(",", ", ");
      } else if (line.startsWith("pname : ")) {
        s_pname = line.replaceFirst("pname : ", "");
      } else if (line.startsWith("appPname : ")) {
        s_appPname = line.replaceFirst("appPname : ", "");
      } else if (line.startsWith("quota : ")) {
        s_quota = line.replaceFirst("quota : ", "");
      } else if (line.startsWith("quotaCnt : ")) {
        s_quotaCnt = line.replaceFirst("quotaCnt : ", "");
      } else if (line.startsWith("bwdtLimit : ")) {
        s_bwdtLimit = line.replaceFirst("bwdtLimit : ", "");
        // The bandwidth values are normalised through parseNumber here and parsed again when
        // copied into data.
        s_bwdtLimit = StringUtils.parseNumber(s_bwdtLimit) + "";
      } else if (line.startsWith("bwdtConsumed : ")) {
        s_bwdtConsumed = line.replaceFirst("bwdtConsumed : ", "");
        s_bwdtConsumed = StringUtils.parseNumber(s_bwdtConsumed) + "";
      } else if (line.startsWith("isFreeTime : ")) {
        s_isFreeTime = line.replaceFirst("isFreeTime : ", "");
      } else if (line.startsWith("loginSessionTtl : ")) {
        s_loginUsrTtl = line.replaceFirst("loginSessionTtl : ", "");
      }
    }

    UserTestData data = new UserTestData();

    data.name = name;
    data.groupName = s_grp;
    data.policyName = s_pname;
    data.appliedPolicyName = s_appPname;
    data.quotaConsumed = StringUtils.parseNumber(s_quotaCnt);
    data.quotaLimit = StringUtils.parseNumber(s_quota);
    data.bandwidthConsumed = StringUtils.parseNumber(s_bwdtConsumed);
    data.bandwidthLimit = StringUtils.parseNumber(s_bwdtLimit);
    // Only the exact value "1" counts as free time.
    data.isFreeTime = s_isFreeTime.equals("1");
    data.loginSessionTtl = StringUtils.parseNumber(s_loginUsrTtl);
    LoginSessionRegistry r = LoginSessionRegistry.getInstance();
    // The session count comes from the local registry, not from the service reply.
    data.loginSessionCount = r.countSessions(name);

    return data;
  }

  public boolean quotaReset(String uname) {
    String data = reclassifyService.resetQuota(uname);
    if (data == null || data.startsWith("/ERR")) {
      logger.error("UTDqR, Quota reset failed, name = {}", uname);
      return false;
    }
    return true;
  }

  public boolean bwdtReset(String uname) {
    String data = reclassifyService.resetBandwidth(uname);
    if (data == null || data.startsWith("/ERR")) {
      logger.error("UTDbR, Bandwidth reset failed, name = {}", uname);
      return false;
    }
    return true;
  }

  public boolean loginSessionReset(String uname) {
    String data = reclassifyService.resetLoginSession(uname);
    if (data == null || data.startsWith("/ERR")) {
      logger.error("UserTestDao.loginSessionReset, Login session reset failed, name = {}", uname);
      return false;
    }
    // "/LR name" is sent only after the service has accepted the reset.
    reclassifyService.send("/LR " + uname);
    return true;
  }

  public String findUser(String safeHost) {
    // The null request is enough here because findUser uses only its argument and the service.
    UserLoginDao d = new UserLoginDao(null);
    return d.findUser(safeHost);
  }
}
