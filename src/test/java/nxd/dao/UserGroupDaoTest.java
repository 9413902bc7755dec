/*
 * Tests the group, user, login-request and sub-admin DAOs on a GzDaoHome. Rows are set up with sql
 * and looked up with q and the id helper; writes are then checked against the tables and against
 * notified(...). The group test checks that each user ends up with one membership per move, and
 * that deletes leave no link rows. The user and sub-admin tests check name and token rules, salted
 * password hashes, that older plain SHA-1 hashes still log in, that a stored hash is never
 * accepted as a password, and that linked IP, MAC and group rows go with the user.
 */
package nxd.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import nxd.data.GroupData;
import nxd.data.LoginRequestData;
import nxd.data.MobileConfigData;
import nxd.data.SubAdminData;
import nxd.data.UserData;
import nxd.data.UserIpData;
import nxd.data.UserMacData;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;

/** Groups, users, login requests and sub-admins. */
class UserGroupDaoTest extends GzDaoHome {

    /**
     * The table name is joined into the SQL text and the name is bound as a parameter; q gives the
     * id as an int.
     */
    private static int id(String table, String name) {
        return q("select id from " + table + " where name = ?", name);
    }

    @Test
    void groupsAreCheckedPagedAndKeepEachUserInOneGroup() {
        GroupDao d = new GroupDao();
        for (String n : new String[] { "pg1", "pg2", "pg3" }) {
            assertTrue(d.insert(new GroupData() {{ name = n; }}));
        }
        assertTrue(notified("grp"));
        // Refused because the name clashes, apart from case, with pg1.
        assertFalse(d.insert(new GroupData() {{ name = "Pg1"; }}));
        // "pg" matches all three groups; with pages of 2, pg3 is alone on page 2.
        GroupDao paged = new GroupDao() {{ addKw("pg"); limit = 2; page = 2; }};
        assertEquals(3, paged.selectCount());
        assertEquals("pg3", paged.selectList().get(0).name);

        int g1 = id("grp", "pg1"), g2 = id("grp", "pg2");
        sql("insert into user(name) values('gu1'), ('gu2')");
        int u1 = id("user", "gu1"), u2 = id("user", "gu2");
        // addUser takes the user ids as strings.
        assertTrue(d.addUser(g1, new String[] { "" + u1, "" + u2 }) && notified("user"));
        assertEquals(2, d.selectOne(g1).userList.size());
        // After the move, gu1's only membership is in pg2.
        assertTrue(d.moveUser(g2, "" + u1));
        assertEquals(g2, q("select grp_id from user_grp where user_id = ?", u1));
        assertEquals(1, q("select count(*) from user_grp where user_id = ?", u1));
        assertTrue(d.delUser(g1, u2));
        // pg1 is now empty: gu1 moved out and gu2 was removed.
        assertEquals(0, q("select count(*) from user_grp where grp_id = ?", g1));

        GroupData g = d.selectOne(g2);
        g.description = "night shift";
        assertTrue(d.update(g) && notified("grp"));
        assertEquals("night shift", d.selectOneByName("pg2").description);
        assertTrue(d.delete(g2) && notified("grp"));
        assertNull(d.selectOne(g2));
        // Deleting the group also removes its membership rows.
        assertEquals(0, q("select count(*) from user_grp where grp_id = ?", g2));
    }

    @Test
    void usersAreCheckedHashedFoundByIpAndDeletedWithTheirRows() throws Exception {
        sql("insert into grp(name) values('ug')");
        UserDao d = new UserDao();
        // "short" is not a valid token, so the insert fails.
        UserData u = new UserData() {{ name = "carol"; token = "short"; }};
        assertFalse(d.insert(u));
        // An empty token makes the DAO generate one: 8 upper-case letters or digits, as checked
        // below.
        u.token = "";
        u.passwd = "pw1";
        u.grpId = id("grp", "ug");
        assertTrue(d.insert(u) && notified("user"));
        UserData c = d.selectOneByNameAndPassword("carol", "pw1");
        // salted, not the plain SHA-1; a stored hash (new or older form) is no password
        assertNotEquals(DigestUtils.shaHex("pw1"), c.passwd);
        // The stored hash given as a password does not log in.
        assertNull(d.selectOneByNameAndPassword("carol", c.passwd));
        // A plain SHA-1 hash of "old1" still accepts "old1", but not the hash itself.
        sql("update user set passwd = ? where name = 'carol'", DigestUtils.shaHex("old1"));
        assertNotNull(d.selectOneByNameAndPassword("carol", "old1"));
        assertNull(d.selectOneByNameAndPassword("carol", DigestUtils.shaHex("old1")));
        assertTrue(c.token.matches("[A-Z0-9]{8}"), c.token);
        assertEquals("ug", c.groupList.get(0).name);
        u.name = "dave";
        // The same token in lower case is refused, so tokens clash regardless of case.
        u.token = c.token.toLowerCase();
        assertFalse(d.insert(u));

        UserIpData ip = new UserIpData() {{ userId = id("user", "carol"); endIp = "10.0.0.9"; }};
        // An IP range with no start is refused.
        assertFalse(d.addIp(ip));
        ip.startIp = "10.0.0.1";
        assertTrue(d.addIp(ip));
        assertTrue(d.addMac(new UserMacData() {{ userId = id("user", "carol"); mac = "02:00:00:00:00:01"; }}));
        // The keyword finds carol through the end of her IP range, 10.0.0.9.
        UserDao search = new UserDao() {{ addKw("0.0.9"); }};
        assertEquals(1, search.selectCount());

        c = d.selectOne(c.id);
        c.passwd = "pw2";
        assertTrue(d.update(c));
        assertTrue(d.updatePw("carol", "pw3"));
        c = d.selectOneByNameAndPassword("carol", "pw3");
        // After both password changes, update and then updatePw, pwchgCnt reads 1.
        assertEquals(1, c.pwchgCnt);
        assertTrue(d.newToken(c.id));
        // The new token differs from the old one, and the password still works.
        assertNotEquals(c.token, (c = d.selectOne(c.id)).token);
        assertNotNull(d.selectOneByNameAndPassword("carol", "pw3"));
        // The template's #{uname} and #{token} are filled in from the user's row;
        // writeMobileConfigFile returns the path of the written file.
        assertTrue(new MobileConfigDao().update(new MobileConfigData() {{ template = "#{uname}/#{token}"; }}));
        assertEquals("carol/" + c.token, Files.readString(Paths.get(d.writeMobileConfigFile(c.id))));

        // Called without an assertion so that earlier user notices do not count toward the check
        // after the delete.
        notified("user");
        assertTrue(d.delete(c.id) && notified("user"));
        assertNull(d.selectOne(c.id));
        assertEquals(0, q("select count(*) from user_ip where user_id = ?", c.id)
                + q("select count(*) from user_mac where user_id = ?", c.id)
                + q("select count(*) from user_grp where user_id = ?", c.id));
        // mass_flag marks the rows that deleteMassImportedUsers removes.
        sql("insert into user(name, mass_flag) values('mass1', true)");
        assertTrue(d.deleteMassImportedUsers() && notified("user"));
        assertNull(d.selectOneByName("mass1"));
    }

    @Test
    void approvingALoginRequestMakesTheUserInItsGroup() {
        sql("insert into login_request(uname, clt_ip) values('erin', '127.0.0.7'), ('frank', '127.0.0.8')");
        sql("insert into grp(name) values('lr')");
        // The keyword matches erin's client address.
        LoginRequestDao d = new LoginRequestDao() {{ addKw("0.0.7"); }};
        assertEquals(1, d.selectCount());
        LoginRequestData r = d.selectList().get(0);
        assertEquals("erin", r.uname);
        r.grpId = id("grp", "lr");
        assertTrue(d.approve(r) && notified("user"));
        // Approving creates the user erin in the chosen group and removes the request.
        assertEquals(r.grpId, q("select grp_id from user_grp where user_id = ?", id("user", "erin")));
        assertEquals(0, d.selectCount());
        // The request is gone, so a second approval fails.
        assertFalse(d.approve(r));
    }

    @Test
    void subAdminsAreCheckedAndKeepHashedPasswords() {
        SubAdminDao d = new SubAdminDao();
        // The name "admin" is refused, and a second "helper" is refused as a duplicate.
        assertFalse(d.insert(new SubAdminData() {{ name = "admin"; }}));
        assertTrue(d.insert(new SubAdminData() {{ name = "helper"; passwd = "chosen1"; }}));
        assertFalse(d.insert(new SubAdminData() {{ name = "helper"; }}));

        SubAdminData a = d.selectOneByName("helper");
        // isAdminPw checks a plain password against the stored hash of the sub-admin with that id.
        assertTrue(d.isAdminPw("chosen1", a.id));
        a.permDns = true;
        a.passwd = "secret";
        assertTrue(d.update(a));
        a = d.selectOne(a.id);
        assertTrue(a.permDns && !a.permSystem);
        // The stored password is salted: it is not the plain SHA-1 of "secret", and the hash
        // itself is not accepted.
        assertNotEquals(DigestUtils.shaHex("secret"), a.passwd);
        assertTrue(d.isAdminPw("secret", a.id) && !d.isAdminPw(a.passwd, a.id));
        // A plain SHA-1 hash written straight into the row still accepts its password.
        sql("update sub_admin set passwd = ? where id = ?", DigestUtils.shaHex("old2"), a.id);
        assertTrue(d.isAdminPw("old2", a.id));
        assertTrue(d.updateAdminPw("other", a.id) && notified("admin"));
        assertTrue(d.isAdminPw("other", a.id));
        assertTrue(d.delete(a.id));
        assertNull(d.selectOne(a.id));
    }
}
