/*
 * Connects to one LDAP directory, described by an LdapHost, with a simple JNDI bind, then reads
 * users, POSIX groups and their memberships through paged subtree searches. The constructors load
 * or take the host. One of connect, connectDefault or connectAnyBind must succeed first, because
 * fetchEntries and ping search through the context that connect stores. Failures are not thrown:
 * they are logged and kept as text that getError returns. runSync hands the agent itself to
 * LdapSyncer and passes back its result.
 */
package nxd.ldapsync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import admin.AppConfig;
import nxd.dao.MySSLSocketFactory;
import dbutil.lib.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LdapAgent {
  private Logger log = null;
  private AppConfig config = null;

  private LdapContext context = null;
  private LdapHost host = null;
  /**
   * Holds the text of the most recent failure, as "operation, exception", and is empty until one
   * occurs; a later success does not clear it.
   */
  private String error = "";

  public LdapAgent() {
    log = LoggerFactory.getLogger(getClass());
    config = AppConfig.getInstance();
  }

  /**
   * Loads the host row by id, which sets bindName from adminDn. It then swaps in the given
   * credentials and rebuilds the names, so a plain user name becomes a UPN or cn= DN according to
   * the directory type.
   */
  public LdapAgent(int ldapId, String user, String passwd) {
    this();

    this.host = new LdapHost(ldapId);
    host.bindName = user;
    host.password = passwd;
    host.buildNames();

    return;
  }

  /**
   * Keeps the admin bind name and password that LdapHost loaded and initialised.
   */
  public LdapAgent(int ldapId) {
    this();

    this.host = new LdapHost(ldapId);

    return;
  }

  public LdapAgent(LdapHost host) {
    this();

    this.host = host;

    return;
  }

  public LdapContext getContext() {
    return this.context;
  }

  public LdapHost getHost() {
    return this.host;
  }

  public String describe() {
    return String.format("host = %s:%s, admin = %s", host.host, host.port, host.adminDn);
  }

  /**
   * Returns null when LdapSyncer.sync reports failure; otherwise returns the syncer's collected
   * result.
   */
  public SyncStats runSync() {
    LdapSyncer syncer = new LdapSyncer(this);
    if (!syncer.sync())
      return null;

    return syncer.result;
  }

  /**
   * Whatever uname is passed, the password always comes from the host. On failure the method
   * returns false with the error recorded, and any earlier context is left in place.
   */
  public boolean connect(String uname) {
    boolean rc = false;

    Hashtable<String, String> env = new Hashtable<String, String>();
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    String url = host.getUrl();
    log.debug("LdapAgent.conn, Provider URL = {}", url);

    env.put(Context.PROVIDER_URL, url);
    env.put(Context.SECURITY_AUTHENTICATION, "simple");
    env.put(Context.SECURITY_PRINCIPAL, uname);
    env.put(Context.SECURITY_CREDENTIALS, host.password);

    // Lets the JNDI provider chase referrals, which would otherwise surface as exceptions from the
    // searches.
    if (host.followReferral)
      env.put(Context.REFERRAL, "follow");

    // For SSL hosts the socket factory named by this property opens the ldaps connection in place
    // of the default one.
    if (host.useSsl)
      env.put("java.naming.ldap.factory.socket", MySSLSocketFactory.class.getName());

    try {
      log.debug("LdapAgent.conn, Trying to connect {}:{}, uname = {}.", host.host, host.port, uname);
      context = new InitialLdapContext(env, null);
      rc = true;
    } catch (Exception e) {
      error = e.toString();
      setError("LdapAgent.conn", e);
      log.error("LdapAgent.conn, Tried to connect {}:{}, uname = {}, error = {}.", host.host, host.port, uname,
          e.toString());
      return false;
    }

    log.info("LdapAgent.conn, Connected to {}:{}, uname = {}", host.host, host.port, uname);

    return rc;
  }

  public boolean connectDefault() {
    return connect(host.bindName);
  }

  /**
   * For POSIX hosts it tries the uid= DN first and falls back to the cn= DN. With bindName "jo"
   * and baseDn "dc=ex,dc=com", it tries "uid=jo,dc=ex,dc=com" and then "cn=jo,dc=ex,dc=com". A
   * failed first attempt leaves its error text behind even when the fallback succeeds.
   */
  public boolean connectAnyBind() {
    if (host.isPosix() && StringUtils.isNotBlank(host.uidDn)) {
      if (connect(host.uidDn))
        return true;
    }

    return connect(host.bindName);
  }

  /**
   * If connect never succeeded, context is null, and the resulting exception is swallowed like any
   * other close failure.
   */
  public void close() {
    try {
      context.close();
    } catch (Exception e) {
    }
  }

  /**
   * Keeps only the value of the first RDN: it drops everything up to the first '=' and everything
   * from the first comma on, then truncates through StringUtils.truncate at 64. For example,
   * "cn=Sales,ou=Groups,dc=ex" becomes "Sales", while a bare "jo" stays "jo".
   */
  private String shortName(String s) {
    return StringUtils.truncate(s.replaceAll("^[^=]*=|,.+$", ""), 64);
  }

  /**
   * Callers read the result by position: [0] is a map from uid to LdapRecord, [1] is a map of
   * group names whose values are all null, and [2] is a list of {uid, group} pairs. Pairs may name
   * users or groups that are absent from the maps. If the search fails, whatever was collected up
   * to that point is returned and the error is set.
   */
  public Object[] fetchEntries() {
    Map<String, LdapRecord> users = new HashMap<String, LdapRecord>();
    Map<String, Object> groups = new HashMap<String, Object>();
    List<String[]> userGroups = new ArrayList<String[]>();

    String filter = null;
    NamingEnumeration<SearchResult> r = null;

    try {
      byte[] pageCookie = null;

      // Asks the server for pages of config.pageSize entries and marks the control critical, so a
      // server that cannot page rejects the search instead of ignoring the request.
      context.setRequestControls(new Control[] { new PagedResultsControl(config.pageSize, true) });
      SearchControls ctls = new SearchControls();
      ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
      String[] attrs = new String[] { "cn", "uid", "memberUid", "memberOf", "objectClass" };
      ctls.setReturningAttributes(attrs);

      filter = "(|(objectClass=posixAccount)(objectClass=inetOrgPerson)(objectClass=posixGroup))";

      // Each pass reissues the same search and sends the cookie from the previous page, so that
      // the server continues where it stopped. The loop ends when no response controls come back
      // or when the cookie is null.
      do {
        r = context.search(host.baseDn, filter, ctls);

        while (r != null && r.hasMore()) {
          SearchResult sr = r.next();
          Attributes a = sr.getAttributes();
          if (a == null)
            continue;

          // Any error in one entry, such as a missing cn attribute, skips only that entry.
          try {
            boolean isGroup = false;

            // An entry that lacks objectClass throws NullPointerException here, and the inner
            // catch then skips that entry.
            for (int i = 0; i < a.get("objectClass").size(); i++)
              if (a.get("objectClass").get(i).toString().equals("posixGroup")) {
                isGroup = true;
                break;
              }

            if (isGroup) {
              String group = shortName(a.get("cn").get().toString());
              if (StringUtils.isBlank(group))
                continue;
              if (host.isExcluded(group)) {
                log.debug("LdapAgent.getObjArrOl, Found an excluded name as a group, {}.", group);
                continue;
              }
              // The group is recorded before its members are checked, so a group without members
              // still appears in the groups map.
              groups.put(group, null);

              Attribute b = a.get("memberUid");
              if (b == null || b.size() == 0) {
                log.debug("LdapAgent.getObjArrOl, No memberUid found. group, {}.", group);
                continue;
              }

              // memberUid values pass through shortName, so a bare uid and a DN form both reduce
              // to the same name.
              for (int i = 0; i < a.get("memberUid").size(); i++) {
                String uid = shortName(a.get("memberUid").get(i).toString());
                if (StringUtils.isBlank(uid))
                  continue;
                if (host.isExcluded(uid)) {
                  log.debug("LdapAgent.getObjArrOl, Found an excluded name as a user, {}.", uid);
                  continue;
                }
                userGroups.add(new String[] { uid, group });
              }

              // Group entries stop here, so a posixGroup entry is never also added as a user.
              continue;
            } // isGroup

            // An entry with no uid attribute, or a blank one, falls back to its cn.
            String uid = a.get("uid") == null ? "" : a.get("uid").get().toString();
            if (StringUtils.isBlank(uid))
              uid = shortName(a.get("cn").get().toString());
            if (StringUtils.isBlank(uid))
              continue;

            if (host.isExcluded(uid)) {
              log.debug("LdapAgent.getObjArrOl, Found an excluded name as a user, {}.", uid);
              continue;
            }

            // If two entries yield the same uid, the later one replaces the earlier one in the
            // map.
            LdapRecord e = new LdapRecord(0, uid, sr.getNameInNamespace());
            users.put(uid, e);

            Attribute b = a.get("memberOf");
            if (b == null || b.size() == 0) {
              log.debug("LdapAgent.getObjArrOl, No memberOf found.");
              continue;
            }

            // Each memberOf DN is reduced to its first RDN value, so "cn=dev,ou=g,dc=ex" becomes
            // "dev". The pair is added even when no posixGroup called "dev" was found.
            for (int i = 0; i < a.get("memberOf").size(); i++) {
              String group = shortName(a.get("memberOf").get(i).toString());
              if (StringUtils.isBlank(group))
                continue;
              if (host.isExcluded(group)) {
                log.debug("LdapAgent.getObjArrOl, Found an excluded name as a group, {}.", group);
                continue;
              }

              userGroups.add(new String[] { uid, group });
            }
          } catch (Exception e2) {
            log.debug("LdapAgent.getObjArrOl, " + e2.toString());
          }
        }

        Control[] ctrls = context.getResponseControls();
        if (ctrls == null)
          break;

        for (Control c : ctrls)
          if (c instanceof PagedResultsResponseControl)
            pageCookie = ((PagedResultsResponseControl) c).getCookie();

        context.setRequestControls(new Control[] { new PagedResultsControl(config.pageSize, pageCookie, true) });
      } while (pageCookie != null);
    } catch (Exception e) {
      error = e.toString();
      setError("LdapAgent.getObjArrOl", e);
      log.error("LdapAgent.getObjArrOl, {}", e.toString());
    } finally {
      // Only the enumeration from the last page is still open here; earlier pages were read until
      // hasMore returned false.
      try {
        if (r != null)
          r.close();
      } catch (Exception e) {
      }
    }

    return new Object[] { users, groups, userGroups };
  }

  /**
   * Returns null for any host that is not POSIX (ldapType 2).
   */
  public Object[] fetchPosixEntries() {
    if (host.isPosix())
      return fetchEntries();

    return null;
  }

  /**
   * Checks a live connection by asking for at most one person, user or group entry under baseDn.
   * It returns true only if one matches; a search with no match and a failed search both return
   * false, and only a failure records an error.
   */
  public boolean ping() {
    NamingEnumeration<SearchResult> r = null;
    String filter = null;

    try {
      SearchControls ctls = new SearchControls();
      ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
      String[] attrs = new String[] { "sAMAccountName" };
      ctls.setReturningAttributes(attrs);
      ctls.setCountLimit(1);

      filter = "(|(objectClass=person)(objectClass=user)(objectClass=group))";

      r = context.search(host.baseDn, filter, ctls);

      if (r != null && r.hasMore())
        return true;
    } catch (Exception e) {
      setError("LdapAgent.ping", e);
      log.error("LdapAgent.ping, {}", e.toString());
      return false;
    } finally {
      try {
        if (r != null)
          r.close();
      } catch (Exception e) {
      }
    }

    return false;
  }

  public void setError(String op, Exception e) {
    error = op + ", " + e.toString();
  }

  /**
   * Guarantees a non-null result, which makes it safe to concatenate or display directly.
   */
  public String getError() {
    return error == null ? "" : error;
  }

  public static void main(String[] args) {
    return;
  }
}
