/*
 * Holds the connection, bind and filtering settings for one directory, loaded from the ldap table
 * row whose id is passed in, and derives bind names and a connection URL from them. Constructing
 * by id runs loadSetup and then init. init fills default Active Directory filters, splits
 * excludeKeyword into exact and partial exclusion lists, and resets bindName to adminDn before
 * rebuilding it. The fields are public and are read directly by LdapAgent, which calls buildNames
 * again after replacing bindName. The type checks treat ldapType 1 as Active Directory and 2 as
 * POSIX.
 */
package nxd.ldapsync;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import admin.AppConfig;
import admin.DbPool;
import dbutil.lib.Database;
import dbutil.lib.RowSet;
import dbutil.lib.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LdapHost {
  private Logger log = null;
  private AppConfig config = null;

  /**
   * These ports are used by getUrl only when the stored port is 0: 389 for plain connections and
   * 636 when useSsl is set.
   */
  private final int LDAP_PORT = 389;
  private final int LDAPS_PORT = 636;

  public int ldapId = 0;

  public String host = "";
  public int port = 0;
  public boolean useSsl = false;
  public String sslCertCn = "";
  public String adminDn = "";
  public String bindName = "";
  public String uidDn = "";
  public String password = "";
  public String baseDn = "";

  public String userFilter = "";
  public String groupFilter = "";

  /**
   * Until a row is loaded this default makes the host count as Active Directory.
   */
  public int ldapType = 1;
  public boolean followReferral = false;

  /**
   * The syntax is "[exact name]" for an exact match, and either "quoted text" or bare words
   * separated by spaces for a substring match; see parseKeywords.
   */
  public String excludeKeyword = "";

  public boolean excludeEmptyGroup = true;

  // for azure ldap
  public String domain = "";
  public String azClientId = "";
  public String azClientSecret = "";
  public String azTenantId = "";

  private String[] excludedGroups = null;
  private String[] excludedNames = null;

  public static List<String> GRAPH_SCOPES = Arrays.asList("https://graph.microsoft.com/.default");

  public LdapHost() {
    log = LoggerFactory.getLogger(getClass());
    config = AppConfig.getInstance();

    return;
  }

  public LdapHost(int id) {
    this();

    this.ldapId = id;
    loadSetup();
    init();

    return;
  }

  /**
   * A missing row or any read error is only logged, so the fields keep their defaults and init
   * still runs on them.
   */
  private void loadSetup() {
    String sql = "select * from ldap where id = " + ldapId;

    try (Database db = DbPool.getInstance().getDatabase(); RowSet rs = db.queryRowSet(sql)) {
      this.host = rs.getString("host");
      this.port = rs.getInt("port");
      this.useSsl = rs.str2bool("use_ssl");
      this.sslCertCn = rs.getString("ssl_certificate_cn");
      this.adminDn = rs.getString("admin");
      this.password = rs.getString("passwd");
      this.baseDn = rs.getString("basedn");
      this.ldapType = rs.getInt("ldap_type");
      this.followReferral = rs.str2bool("follow_referral");
      this.excludeKeyword = rs.getString("exclude_keyword");
      this.excludeEmptyGroup = rs.str2bool("exclude_empty_group");

      this.userFilter = rs.getString("user_filter");
      this.groupFilter = rs.getString("grp_filter");

      // for azure ldap
      this.domain = rs.getString("domain");
      this.azClientId = rs.getString("az_client_id");
      this.azClientSecret = rs.getString("az_client_secret");
      this.azTenantId = rs.getString("az_tenant_id");
    } catch (Exception e) {
      log.error("LdapHost.loadSetup, Couldn't find the host(id = {}). - {}", ldapId, e.toString());
    }

    return;
  }

  public final void init() {
    if (isActiveDirectory()) {
      if (StringUtils.isBlank(userFilter))
        userFilter = "(&(objectCategory=person)(objectClass=user))";

      if (StringUtils.isBlank(groupFilter))
        groupFilter = "(objectClass=group)";
    }

    parseKeywords();

    // Starting again from adminDn lets init run more than once without adding the domain or DN
    // suffix a second time.
    bindName = adminDn;
    buildNames();

    return;
  }

  /**
   * For example, `[Domain Users] "test" tmp guest` gives the exact list ["Domain Users"] and the
   * partial list ["test", "tmp", "guest"]. Each stage removes its matches from s before the next
   * stage runs, so a bracketed term is never read again as a word. A blank keyword produces two
   * empty lists.
   */
  private void parseKeywords() {
    String s = this.excludeKeyword;

    List<String> exact = new ArrayList<String>();

    // Matches brackets that contain no other bracket, so nested brackets are not treated as one
    // term.
    Pattern p = Pattern.compile("\\[[^\\[\\]]*\\]");
    Matcher m = p.matcher(s);

    while (m.find()) {
      String t = m.group().replaceAll("^\\[|\\]$", "");
      if (StringUtils.isBlank(t))
        continue;
      exact.add(t);
    }

    s = s.replaceAll(p.pattern(), "").trim();

    List<String> partial = new ArrayList<String>();
    p = Pattern.compile("\"[^\"]*\"");
    m = p.matcher(s);

    while (m.find()) {
      String t = m.group().replaceAll("\"", "");
      if (StringUtils.isBlank(t))
        continue;
      partial.add(t);
    }

    s = s.replaceAll(p.pattern(), "").trim();

    for (String x : s.split("\\s+")) {
      if (StringUtils.isBlank(x))
        continue;

      partial.add(x);
    }

    this.excludedGroups = exact.toArray(new String[0]);
    this.excludedNames = partial.toArray(new String[0]);

    return;
  }

  /**
   * Joins only the dc= parts, after removing whitespace and lowercasing. "DC=Corp, DC=Local" gives
   * "corp.local", and "ou=x,dc=a,dc=b" gives "a.b".
   */
  private String toBaseDomain(String s) {
    String[] dc = s.replaceAll("\\s+", "").toLowerCase().split(",");

    StringBuilder sb = new StringBuilder();
    int i = 0;
    for (String x : dc) {
      if (x.startsWith("dc=")) {
        if (i++ > 0)
          sb.append('.');
        sb.append(x.replaceFirst("^dc=", ""));
      }
    }

    return sb.toString();
  }

  public void buildNames() {
    if (isActiveDirectory())
      buildUpn();
    else if (isPosix())
      buildUidDn();

    return;
  }

  private void buildUpn() {
    String s = toBaseDomain(baseDn);
    if (bindName.indexOf('=') != -1 || bindName.indexOf('@') != -1)
      return;

    if (StringUtils.isNotBlank(s))
      bindName = String.format("%s@%s", bindName, s);

    return;
  }

  /**
   * With bindName "jo" and baseDn "dc=ex,dc=com", uidDn becomes "uid=jo,dc=ex,dc=com" and bindName
   * becomes "cn=jo,dc=ex,dc=com". A name that is already a DN leaves uidDn empty.
   */
  private void buildUidDn() {
    if (bindName.indexOf('=') != -1)
      return;

    bindName = bindName.replaceAll(" ", "\\ ");
    uidDn = String.format("uid=%s,%s", bindName, baseDn);
    bindName = String.format("cn=%s,%s", bindName, baseDn);

    return;
  }

  /**
   * The match is case-sensitive and is applied to both user and group names. Bracketed terms must
   * equal the name exactly, while the other terms match anywhere inside it, so "tmp" excludes both
   * "tmp_user" and "mytmp".
   */
  public boolean isExcluded(String s) {
    if (excludedGroups != null)
      for (String x : excludedGroups)
        if (s.equals(x))
          return true;

    if (excludedNames != null)
      for (String x : excludedNames)
        if (s.contains(x))
          return true;

    return false;
  }

  public String getUrl() {
    if (port == 0) {
      this.port = LDAP_PORT;
      if (useSsl)
        this.port = LDAPS_PORT;
    }

    String peer = this.host;
    if (useSsl && StringUtils.isNotBlank(sslCertCn))
      peer = this.sslCertCn;

    if (useSsl)
      return "ldaps://" + peer + ":" + this.port;

    return "ldap://" + peer + ":" + this.port;
  }

  public boolean isPosix() {
    return ldapType == 2;
  }

  public boolean isActiveDirectory() {
    return ldapType == 1;
  }

  public boolean isLdapType4() {
    return ldapType == 4;
  }
}
