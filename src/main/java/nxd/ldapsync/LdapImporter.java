/*
 * Reconciles the users, groups, user-to-group links and group-to-group links read from one
 * directory with the rows stored for that directory, where every query is limited by ldap_id. The
 * intended order is: construct with the directory-side sets, then loadDb, computeDiff and
 * updateDb. The set differences depend on how LdapEntry and LdapLink define equality. updateDb
 * applies deletions before inserts, reloads ids by name for the new rows, and counts outcomes into
 * the shared SyncStats.
 */
package nxd.ldapsync;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import admin.AppConfig;
import dbutil.lib.Database;
import dbutil.lib.RowSet;
import dbutil.lib.StringUtils;
import nxd.util.TokenGenerator;

import org.apache.commons.collections4.SetUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LdapImporter {
  private Logger log = null;
  private AppConfig config = null;
  private int ldapId = 0;

  /**
   * These are the directory-side sets, compared against the db* sets below; the *ToAdd and
   * *ToRemove sets stay null until computeDiff runs.
   */
  public Set<LdapEntry> ldapUsers = null, ldapGroups = null;
  public Set<LdapLink> ldapUserGroups = null, ldapGroupGroups = null;

  public Set<LdapEntry> dbUsers = null, dbGroups = null;
  public Set<LdapLink> dbUserGroups = null, dbGroupGroups = null;

  public Set<LdapEntry> usersToAdd = null, groupsToAdd = null;
  public Set<LdapLink> userGroupsToAdd = null, groupGroupsToAdd = null;

  public Set<LdapEntry> usersToRemove = null, groupsToRemove = null;
  public Set<LdapLink> userGroupsToRemove = null, groupGroupsToRemove = null;

  /**
   * Name-to-id maps that loadIds fills after the inserts, so that links from the directory side,
   * which carry only names, can be given ids.
   */
  public Map<String, Integer> dbUserIds = null, dbGroupIds = null;

  public SyncStats stats = null;

  public LdapImporter(int ldapId, Set<LdapEntry> ldapUsers, Set<LdapEntry> ldapGroups, Set<LdapLink> ldapUserGroups,
      Set<LdapLink> ldapGroupGroups, SyncStats stats) {
    log = LoggerFactory.getLogger(getClass());
    config = AppConfig.getInstance();

    this.ldapId = ldapId;

    this.ldapUsers = ldapUsers;
    this.ldapGroups = ldapGroups;
    this.ldapUserGroups = ldapUserGroups;
    this.ldapGroupGroups = ldapGroupGroups;

    this.dbUsers = new HashSet<LdapEntry>();
    this.dbGroups = new HashSet<LdapEntry>();
    this.dbUserGroups = new HashSet<LdapLink>();
    this.dbGroupGroups = new HashSet<LdapLink>();

    this.dbUserIds = new HashMap<String, Integer>();
    this.dbGroupIds = new HashMap<String, Integer>();

    this.stats = stats;

    return;
  }

  /**
   * The id-to-name maps are local to this method and turn link rows into name pairs that can be
   * compared with the directory links. Link rows whose user or group id is not among this
   * directory's rows are skipped.
   */
  public void loadDb(Database db) {
    Map<Integer, String> userIds = new HashMap<Integer, String>();
    Map<Integer, String> grpIds = new HashMap<Integer, String>();

    RowSet rs = db.openRowSet("select id, name from user where ldap_id = ?", new Object[] { ldapId });
    while (rs.next()) {
      int id = rs.getInt("id");
      String name = rs.getString("name");
      // Entries read from the database carry an empty DN, because only the name and id are needed
      // for matching and deletion.
      LdapEntry e = new LdapEntry(name, "");
      e.id = id;
      dbUsers.add(e);
      userIds.put(id, name);
    }
    rs.close();

    rs = db.openRowSet("select id, name from grp where ldap_id = ?", new Object[] { ldapId });
    while (rs.next()) {
      int id = rs.getInt("id");
      String name = rs.getString("name");
      LdapEntry e = new LdapEntry(name, "");
      e.id = id;
      dbGroups.add(e);
      grpIds.put(id, name);
    }
    rs.close();

    rs = db.openRowSet("select user_id, grp_id from user_grp where ldap_id = ?", new Object[] { ldapId });
    while (rs.next()) {
      int uid = rs.getInt("user_id");
      int gid = rs.getInt("grp_id");
      String uname = userIds.get(uid);
      if (StringUtils.isBlank(uname))
        continue;
      String gname = grpIds.get(gid);
      if (StringUtils.isBlank(gname))
        continue;
      LdapLink link = new LdapLink(uname, gname);
      // The ids are kept on the link so that a removal can delete the row by id without another
      // lookup.
      link.leftId = uid;
      link.rightId = gid;
      dbUserGroups.add(link);
    }
    rs.close();

    rs = db.openRowSet("select child_id, parent_id from grp_grp where ldap_id = ?", new Object[] { ldapId });
    while (rs.next()) {
      int child = rs.getInt("child_id");
      int parent = rs.getInt("parent_id");
      String childName = grpIds.get(child);
      if (StringUtils.isBlank(childName))
        continue;
      String parentName = grpIds.get(parent);
      if (StringUtils.isBlank(parentName))
        continue;
      LdapLink link = new LdapLink(childName, parentName);
      link.leftId = child;
      link.rightId = parent;
      dbGroupGroups.add(link);
    }
    rs.close();

    return;
  }

  /**
   * Each pair is computed in both directions: with directory users {a, b} and database users {b,
   * c}, usersToAdd is {a} and usersToRemove is {c}. SetUtils.difference returns views backed by
   * the input sets rather than copies.
   */
  public void computeDiff() {
    usersToAdd = SetUtils.difference(ldapUsers, dbUsers);
    usersToRemove = SetUtils.difference(dbUsers, ldapUsers);

    groupsToAdd = SetUtils.difference(ldapGroups, dbGroups);
    groupsToRemove = SetUtils.difference(dbGroups, ldapGroups);

    userGroupsToAdd = SetUtils.difference(ldapUserGroups, dbUserGroups);
    userGroupsToRemove = SetUtils.difference(dbUserGroups, ldapUserGroups);

    groupGroupsToAdd = SetUtils.difference(ldapGroupGroups, dbGroupGroups);
    groupGroupsToRemove = SetUtils.difference(dbGroupGroups, ldapGroupGroups);

    return;
  }

  /**
   * If two rows share a name, the one read last decides the id.
   */
  private void loadIds(Database db) {
    RowSet rs = db.openRowSet("select id, name from user where ldap_id = ?", new Object[] { ldapId });
    while (rs.next()) {
      int id = rs.getInt("id");
      String name = rs.getString("name");
      dbUserIds.put(name, id);
    }
    rs.close();

    rs = db.openRowSet("select id, name from grp where ldap_id = ?", new Object[] { ldapId });
    while (rs.next()) {
      int id = rs.getInt("id");
      String name = rs.getString("name");
      dbGroupIds.put(name, id);
    }
    rs.close();

    return;
  }

  /**
   * Deletes run first, with links before groups and users, so no link row refers to a group or
   * user that has already been removed. Each statement stands alone: a failed one is logged and
   * the loop continues.
   */
  public void updateDb(Database db, String description) {
    String sql = null;

    sql = "delete from grp_grp where child_id = ? and parent_id = ? and ldap_id = ?";
    // The elements in the removal sets come from the database side, so they already carry the ids
    // that loadDb set.
    for (LdapLink l : groupGroupsToRemove)
      if (db.update(sql, new Object[] { l.leftId, l.rightId, ldapId }))
        stats.groupGroupsDeleted++;
      else
        log.error("AdapImport.updateDb, Couldn't delete from grp_grp, " + l.toString());

    sql = "delete from user_grp where user_id = ? and grp_id = ? and ldap_id = ?";
    for (LdapLink l : userGroupsToRemove)
      if (db.update(sql, new Object[] { l.leftId, l.rightId, ldapId }))
        stats.userGroupsDeleted++;
      else
        log.error("AdapImport.updateDb, Couldn't delete from user_grp, " + l.toString());

    sql = "delete from grp where name = ? and ldap_id = ?";
    for (LdapEntry e : groupsToRemove)
      if (db.update(sql, new Object[] { e.name, ldapId }))
        stats.groupsDeleted++;
      else
        log.error("AdapImport.updateDb, Couldn't delete from grp, " + e.toString());

    sql = "delete from user where name = ? and ldap_id = ?";
    for (LdapEntry e : usersToRemove)
      if (db.update(sql, new Object[] { e.name, ldapId }))
        stats.usersDeleted++;
      else
        log.error("AdapImport.updateDb, Couldn't delete from user, " + e.toString());

    sql = "insert into user(name, ldap_dn, ldap_id, description, token) values(?, ?, ?, ?, ?)";
    for (LdapEntry e : usersToAdd) {
      // A new token comes from TokenGenerator for each inserted user.
      String token = TokenGenerator.generate(db, 8);
      if (db.update(sql, new Object[] { e.name, e.dn, ldapId, description, token }))
        stats.usersAdded++;
      else
        log.error("AdapImport.updateDb, Couldn't add user, " + e.toString());
    }

    sql = "insert into grp(name, ldap_id, description) values(?, ?, ?)";
    for (LdapEntry e : groupsToAdd)
      if (db.update(sql, new Object[] { e.name, ldapId, description }))
        stats.groupsAdded++;
      else
        log.error("AdapImport.updateDb, Couldn't add grp, " + e.toString());

    // Must run after the user and group inserts so that the new rows have ids before any link is
    // inserted.
    loadIds(db);

    sql = "insert into user_grp(user_id, grp_id, ldap_id) values(?, ?, ?)";
    for (LdapLink l : userGroupsToAdd) {
      // Links from the directory side arrive with ids of 0, so their ids are looked up by name. A
      // link whose ids are still 0 after the lookup, for example because the user insert failed,
      // is skipped and later counted as failed.
      if (l.leftId == 0)
        l.leftId = StringUtils.toInt(dbUserIds.get(l.leftName));
      if (l.rightId == 0)
        l.rightId = StringUtils.toInt(dbGroupIds.get(l.rightName));

      if (l.leftId == 0 || l.rightId == 0)
        continue;

      if (db.update(sql, new Object[] { l.leftId, l.rightId, ldapId }))
        stats.userGroupsAdded++;
      else
        log.error("AdapImport.updateDb, Couldn't add user_grp, " + l.toString());
    }

    sql = "insert into grp_grp(child_id, parent_id, ldap_id) values(?, ?, ?)";
    for (LdapLink l : groupGroupsToAdd) {
      if (l.leftId == 0)
        l.leftId = StringUtils.toInt(dbGroupIds.get(l.leftName));
      if (l.rightId == 0)
        l.rightId = StringUtils.toInt(dbGroupIds.get(l.rightName));

      if (l.leftId == 0 || l.rightId == 0)
        continue;

      if (db.update(sql, new Object[] { l.leftId, l.rightId, ldapId }))
        stats.groupGroupsAdded++;
      else
        log.error("AdapImport.updateDb, Couldn't add grp_grp, " + l.toString());
    }

    // Each failure count is the number planned minus the number that succeeded, so skipped links
    // count as failures. For example, 5 users to add with 4 inserted gives usersFailed = 1. Failed
    // deletions are only logged and are not counted here.
    stats.usersFailed = usersToAdd.size() - stats.usersAdded;
    stats.groupsFailed = groupsToAdd.size() - stats.groupsAdded;
    stats.userGroupsFailed = userGroupsToAdd.size() - stats.userGroupsAdded;
    stats.groupGroupsFailed = groupGroupsToAdd.size() - stats.groupGroupsAdded;

    return;
  }
}
