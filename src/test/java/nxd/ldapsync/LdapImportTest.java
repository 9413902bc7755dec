/*
 * Starts an in-memory LDAP directory on a loopback port, registers it as an ldap row in the config
 * database of a scratch home, and runs importLdap twice. The first import is checked for the
 * users, groups and user_grp links it builds from the posixAccount and posixGroup entries. The
 * directory is then changed: a person and a group are deleted, two people are added, a group's
 * members are replaced, and a group is added. The second import is checked for dropped users,
 * groups and links, while alice keeps her row id and the local user survives both runs.
 */
package nxd.ldapsync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.net.InetAddress;
import java.nio.file.Path;

import admin.DbPool;
import dbutil.lib.Database;
import nxd.dao.LdapDao;
import testutil.TestHome;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * LdapDao.importLdap (LdapUpdater → LdapAgent → LdapSyncer → LdapImporter) from a POSIX
 * directory served by an in-memory LDAP server on loopback, run twice around a directory change.
 */
class LdapImportTest {

    private static final String BASE = "dc=test,dc=example";

    @Test
    void importCreatesUpdatesAndRemovesUsersGroupsAndMemberships(@TempDir Path home) throws Exception {
        InMemoryDirectoryServerConfig dirConfig = new InMemoryDirectoryServerConfig(BASE);
        // Port 0 lets the listener pick a free port, which getListenPort later reads back for the
        // ldap row.
        dirConfig.setListenerConfigs(
                InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
        dirConfig.addAdditionalBindCredentials("cn=admin," + BASE, "secret");
        // A null schema turns off schema checking, so inetOrgPerson entries without sn, and the
        // cn-only entry added later, are accepted.
        dirConfig.setSchema(null);
        InMemoryDirectoryServer dir = new InMemoryDirectoryServer(dirConfig);
        dir.startListening();
        TestHome.enter(home);
        try (Database db = DbPool.getInstance().getConfigDb()) {
            dir.add("dn: " + BASE, "objectClass: domain", "dc: test");
            person(dir, "alice");
            person(dir, "bob");
            group(dir, "sales", "alice", "bob");
            group(dir, "dev", "bob");
            // A user with ldap_id 0 that is not in the directory; both name checks expect it to
            // remain after each import.
            db.update("insert into user(name, ldap_id) values('local', 0)");
            // The row points at the in-memory server and binds with the credentials registered on
            // the directory config above.
            db.update("insert into ldap(host, port, admin, passwd, basedn, ldap_type) values('127.0.0.1', ?, ?, 'secret', ?, 2)",
                    dir.getListenPort(), "cn=admin," + BASE, BASE);
            // max(id) picks the row just inserted, since the scratch database starts with no other
            // ldap rows here.
            int id = db.queryInt("select max(id) from ldap");

            assertNotNull(new LdapDao().importLdap(id));
            assertEquals("alice,bob,local", names(db, "user"));
            assertEquals("dev,sales", names(db, "grp"));
            // Links are user:group pairs sorted by user, then group: sales holds alice and bob and
            // dev holds bob, which gives three pairs.
            assertEquals("alice:sales,bob:dev,bob:sales", links(db, id));
            int alice = db.queryInt("select id from user where name = 'alice'");
            assertEquals(1, db.queryInt("select count(*) from update_time where tname = 'grp'"));

            dir.delete("uid=bob," + BASE);
            dir.delete("cn=dev," + BASE);
            person(dir, "carol");
            // a person with no uid is taken by its cn
            dir.add("dn: cn=dave," + BASE, "objectClass: inetOrgPerson", "cn: dave");
            // replace drops alice and bob from sales, leaving carol as its only member.
            dir.modify("dn: cn=sales," + BASE, "changetype: modify", "replace: memberUid", "memberUid: carol");
            group(dir, "ops", "alice");

            assertNotNull(new LdapDao().importLdap(id));
            assertEquals("alice,carol,dave,local", names(db, "user"));
            assertEquals("ops,sales", names(db, "grp"));
            // alice:sales goes because of the membership replace, and bob's links go with bob and
            // with dev. alice:ops comes from the new group.
            assertEquals("alice:ops,carol:sales", links(db, id));
            // The same id shows alice's row was updated in place rather than deleted and inserted
            // again.
            assertEquals(alice, db.queryInt("select id from user where name = 'alice'"));
        } finally {
            TestHome.leave();
            dir.shutDown(true);
        }
    }

    /**
     * Each person gets both object classes, with uid and cn set to the same value.
     */
    private static void person(InMemoryDirectoryServer dir, String uid) throws Exception {
        dir.add("dn: uid=" + uid + "," + BASE, "objectClass: inetOrgPerson", "objectClass: posixAccount",
                "uid: " + uid, "cn: " + uid);
    }

    /**
     * Members are added one modify at a time, so a call with no members leaves a group with no
     * memberUid values.
     */
    private static void group(InMemoryDirectoryServer dir, String cn, String... members) throws Exception {
        dir.add("dn: cn=" + cn + "," + BASE, "objectClass: posixGroup", "cn: " + cn);
        for (String m : members) {
            dir.modify("dn: cn=" + cn + "," + BASE, "changetype: modify", "add: memberUid", "memberUid: " + m);
        }
    }

    private static String names(Database db, String table) {
        // The table name is concatenated into the SQL, so only the fixed names used here are
        // passed.
        return db.queryString("select listagg(name, ',') within group (order by name) from " + table);
    }

    private static String links(Database db, int ldapId) {
        // Only links tagged with this ldap row's id are listed.
        return db.queryString("select listagg(u.name || ':' || g.name, ',') within group (order by u.name, g.name)"
                + " from user_grp ug join user u on u.id = ug.user_id join grp g on g.id = ug.grp_id"
                + " where ug.ldap_id = ?", ldapId);
    }
}
