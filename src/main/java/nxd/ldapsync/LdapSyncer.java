package nxd.ldapsync;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.PartialResultException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import admin.AppConfig;
import admin.DbPool;
import dbutil.lib.Database;
import dbutil.lib.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One import of a connected LdapAgent's directory into the user, grp, user_grp and grp_grp rows
 * of its ldap_id. POSIX hosts are read by the agent (users, posixGroups, memberUid/memberOf);
 * Active Directory hosts are read here with the host's user and group filters (sAMAccountName,
 * memberOf, nested groups). Links to a user or group that is not read are dropped, and with
 * exclude_empty_group so are groups without members. The result goes through LdapImporter;
 * result holds its counts.
 */
public class LdapSyncer {
    private Logger log = null;
    private LdapAgent agent = null;
    private LdapHost host = null;

    private Set<LdapEntry> users = new HashSet<>();
    private Set<LdapEntry> groups = new HashSet<>();
    private Set<LdapLink> userGroups = new HashSet<>();
    private Set<LdapLink> groupGroups = new HashSet<>();

    public SyncStats result = null;

    public LdapSyncer(LdapAgent agent) {
        log = LoggerFactory.getLogger(getClass());
        this.agent = agent;
        this.host = agent.getHost();
    }

    /**
     * False when the directory can't be read (or holds nothing under the base DN) or the config DB
     * can't be opened; the reason is in agent.getError(). Nothing is changed then.
     */
    public boolean sync() {
        boolean read;
        if (host.isPosix()) {
            read = readPosix();
        } else if (host.isActiveDirectory()) {
            read = readActiveDirectory();
        } else {
            agent.setError("LdapSyncer.sync", new Exception("LDAP type " + host.ldapType + " can't be imported."));
            read = false;
        }
        if (!read) {
            log.error("LdapSyncer.sync, {}", agent.getError());
            return false;
        }

        // An empty read stops here, and the importer is never reached.
        if (users.isEmpty() && groups.isEmpty()) {
            agent.setError("LdapSyncer.sync", new Exception("There might be no user or group."));
            log.error("LdapSyncer.sync, Nothing found under {}, {}.", host.baseDn, agent.describe());
            return false;
        }

        // Runs before the links are pruned, so a link from a member that is not read still keeps
        // its group. Groups dropped here lose their links in the next step.
        if (host.excludeEmptyGroup) {
            dropEmptyGroups();
        }
        // The probe entries have dn "", which works because equality is by name. A link needs both
        // ends read, or it is dropped.
        userGroups.removeIf(l -> !users.contains(new LdapEntry(l.leftName, ""))
                || !groups.contains(new LdapEntry(l.rightName, "")));
        groupGroups.removeIf(l -> !groups.contains(new LdapEntry(l.leftName, ""))
                || !groups.contains(new LdapEntry(l.rightName, "")));

        log.info("LdapSyncer.sync, Read {} users, {} groups, {} user-group and {} group-group links, {}.",
                users.size(), groups.size(), userGroups.size(), groupGroups.size(), agent.describe());

        SyncStats stats = new SyncStats();
        // A null resource is allowed in try-with-resources and is simply not closed, so the null
        // check can sit inside.
        try (Database db = DbPool.getInstance().getConfigDb()) {
            if (db == null || db.connectFailed()) {
                agent.setError("LdapSyncer.sync", new Exception("Couldn't open the config DB."));
                log.error("LdapSyncer.sync, {}", agent.getError());
                return false;
            }
            // The importer's counts go into stats. They are kept in result only when the whole
            // import succeeds.
            LdapImporter importer = new LdapImporter(host.ldapId, users, groups, userGroups, groupGroups, stats);
            importer.loadDb(db);
            importer.computeDiff();
            importer.updateDb(db, "LDAP import from " + host.host);
        } catch (Exception e) {
            agent.setError("LdapSyncer.sync", e);
            log.error("LdapSyncer.sync, {}", agent.getError());
            return false;
        }

        // result stays null on every failed path.
        result = stats;
        return true;
    }

    /**
     * The agent's read returns what it got even after an error, so an error set by the read
     * fails the import rather than deleting what was not read.
     */
    @SuppressWarnings("unchecked")
    private boolean readPosix() {
        // getError() is compared before and after the read because the read can return partial
        // data and only the error shows the failure.
        String before = agent.getError();
        Object[] entries = agent.fetchPosixEntries();
        if (entries == null || !agent.getError().equals(before)) {
            return false;
        }

        // entries: [0] maps name to LdapRecord, [1] has the group names as keys, [2] holds {user,
        // group} pairs.
        users.addAll(((Map<String, LdapRecord>) entries[0]).values());
        for (String group : ((Map<String, Object>) entries[1]).keySet()) {
            groups.add(new LdapEntry(group, ""));
        }
        for (String[] pair : (List<String[]>) entries[2]) {
            userGroups.add(new LdapLink(pair[0], pair[1]));
        }
        return true;
    }

    private boolean readActiveDirectory() {
        try {
            search(host.userFilter, new String[] { "sAMAccountName", "cn", "memberOf" }, (sr, a) -> {
                // sAMAccountName comes first. The cn is used only when it is blank.
                String name = value(a, "sAMAccountName");
                if (StringUtils.isBlank(name)) {
                    name = shortName(value(a, "cn"));
                }
                // A blank or excluded user is skipped with its memberships.
                if (StringUtils.isBlank(name) || host.isExcluded(name)) {
                    return;
                }
                // Users keep their DN and id 0.
                users.add(new LdapRecord(0, name, sr.getNameInNamespace()));
                for (String group : memberOf(a)) {
                    userGroups.add(new LdapLink(name, group));
                }
            });

            search(host.groupFilter, new String[] { "cn", "memberOf" }, (sr, a) -> {
                String name = shortName(value(a, "cn"));
                if (StringUtils.isBlank(name) || host.isExcluded(name)) {
                    return;
                }
                groups.add(new LdapEntry(name, ""));
                for (String parent : memberOf(a)) {
                    groupGroups.add(new LdapLink(name, parent));
                }
            });
        } catch (Exception e) {
            agent.setError("LdapSyncer.readActiveDirectory", e);
            return false;
        }
        return true;
    }

    /**
     * A group is kept when a user or another group is a member of it.
     */
    private void dropEmptyGroups() {
        Set<String> used = new HashSet<>();
        for (LdapLink l : userGroups) {
            used.add(l.rightName);
        }
        for (LdapLink l : groupGroups) {
            used.add(l.rightName);
        }
        // Only the right side of a link counts as having a member. A group that is only a child of
        // another group is dropped.
        groups.removeIf(e -> !used.contains(e.name));
    }

    private interface EntryHandler {
        void handle(SearchResult sr, Attributes a) throws Exception;
    }

    /**
     * Paged subtree search under the base DN (page size ldap_page_size). A referral the server
     * returns at the end of a page (Active Directory at a domain root) ends that page.
     */
    private void search(String filter, String[] attrs, EntryHandler handler) throws Exception {
        LdapContext context = agent.getContext();
        int pageSize = AppConfig.getInstance().pageSize;

        SearchControls ctls = new SearchControls();
        ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        ctls.setReturningAttributes(attrs);

        byte[] cookie = null;
        // The control is critical, so a server that can't page fails the search rather than
        // returning unpaged results.
        context.setRequestControls(new Control[] { new PagedResultsControl(pageSize, Control.CRITICAL) });
        do {
            NamingEnumeration<SearchResult> r = context.search(host.baseDn, filter, ctls);
            try {
                while (r.hasMore()) {
                    SearchResult sr = r.next();
                    Attributes a = sr.getAttributes();
                    if (a == null) {
                        continue;
                    }
                    // One bad entry is skipped; the rest of the read goes on.
                    try {
                        handler.handle(sr, a);
                    } catch (Exception e) {
                        log.debug("LdapSyncer.search, {}: {}", sr.getNameInNamespace(), e.toString());
                    }
                }
            } catch (PartialResultException e) {
                log.debug("LdapSyncer.search, {}", e.toString());
            } finally {
                r.close();
            }

            // A null or empty cookie ends the loop after the last page.
            cookie = null;
            Control[] ctrls = context.getResponseControls();
            if (ctrls != null) {
                for (Control c : ctrls) {
                    if (c instanceof PagedResultsResponseControl) {
                        cookie = ((PagedResultsResponseControl) c).getCookie();
                    }
                }
            }
            context.setRequestControls(new Control[] { new PagedResultsControl(pageSize, cookie, Control.CRITICAL) });
        } while (cookie != null && cookie.length > 0);
    }

    private static String value(Attributes a, String id) throws Exception {
        Attribute v = a.get(id);
        // A missing or empty attribute gives "". Otherwise only the first value is used.
        if (v == null || v.size() == 0) {
            return "";
        }
        return String.valueOf(v.get());
    }

    /**
     * The short names of the groups in memberOf, without the excluded ones.
     */
    private Set<String> memberOf(Attributes a) throws Exception {
        Set<String> names = new HashSet<>();
        Attribute v = a.get("memberOf");
        if (v == null) {
            return names;
        }
        for (int i = 0; i < v.size(); i++) {
            // Groups are named by their short name, so same-named groups in different OUs become
            // one group.
            String group = shortName(String.valueOf(v.get(i)));
            if (StringUtils.isBlank(group) || host.isExcluded(group)) {
                continue;
            }
            names.add(group);
        }
        return names;
    }

    /**
     * The value of the first RDN cut to 64 characters, as LdapAgent names groups: "CN=Sales,OU=x"
     * gives "Sales".
     */
    private static String shortName(String s) {
        // Removes up to the first "=" and from the first "," on. A plain cn such as "Sales", with
        // neither, stays whole.
        return StringUtils.truncate(s.replaceAll("^[^=]*=|,.+$", ""), 64);
    }
}
