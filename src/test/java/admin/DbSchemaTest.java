/*
 * Checks that DbSchema builds six databases in a temporary home, and that running the full
 * creation twice leaves exactly one row in each settings table. It then checks that
 * ReclassifyService.notifyChange stamps update_time with a strictly rising 17-character mtime. It
 * also checks that send writes a row named after its command.
 */
package admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import nxd.service.ReclassifyService;
import dbutil.lib.Database;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DbSchemaTest {

    @TempDir
    static Path home;

    private static String oldDir;

    @BeforeAll
    static void setUp() {
        oldDir = System.getProperty("user.dir");
        // Redirecting user.dir before AppPaths.init puts every database file under the temporary
        // home; tearDown undoes this for later test classes.
        System.setProperty("user.dir", home.toString());
        AppPaths.init();
    }

    @AfterAll
    static void tearDown() {
        System.setProperty("user.dir", oldDir);
        AppPaths.init();
    }

    private static void createAll() {
        Logger log = LoggerFactory.getLogger(DbSchemaTest.class);
        assertTrue(DbSchema.createConfigDb(log));
        assertTrue(DbSchema.createTrafficDb(log));
        assertTrue(DbSchema.createLocalDb(log));
        assertTrue(DbSchema.createPstcacheDb(log));
        assertTrue(DbSchema.createCacheDb(log));
        assertTrue(DbSchema.createBuiltinListDb(log));
        assertTrue(DbSchema.updateConfigDb(log));
    }

    @Test
    void createsTheSixDatabasesWithOneSettingsRowEachEvenWhenRunTwice() {
        createAll();
        createAll();

        for (String name : new String[] { "config", "traffic", "local", "pstcache", "cache", "jahaslist" }) {
            // Each database is expected as one file in AppPaths.dbFolder, named after the
            // database.
            assertTrue(new File(AppPaths.dbFolder, name + ".mv.db").isFile(), name);
        }
        try (Database db = DbPool.get("config")) {
            for (String table : new String[] { "config", "admin", "vxlogon", "radius", "cxlogon", "dns_setup",
                    "common_bypass", "allowed_ip", "access_control", "policy_proxy", "policy_cxblock",
                    "policy_nxproxy", "policy_globlist", "block_page", "mobile_config", "license", "alert",
                    "classifier_setup", "dhcp_setup" }) {
                // createAll ran twice, so a count of 1 in every table shows that the second run
                // added no duplicate rows.
                assertEquals(1, db.queryInt("select count(*) from " + table), table);
            }
            assertEquals(4732, db.queryInt("select version from config"));
            assertEquals(1, db.queryInt("select count(*) from policy where system_flag = 'TRUE'"));
        }
        try (Database db = DbPool.get("local")) {
            assertEquals("login.home.arpa", db.queryString("select login_domain from config"));
            assertEquals("admin", db.queryString("select name from admin"));
        }
    }

    @Test
    void notifyChangeWritesAStrictlyRisingMtime() {
        createAll();
        ReclassifyService service = ReclassifyService.getInstance();
        try (Database db = DbPool.getInstance().getConfigDb()) {
            String last = "";
            for (int i = 0; i < 5; i++) {
                service.notifyChange("policy");
                String mtime = db.queryString("select mtime from update_time where tname = 'policy'");
                // Every mtime has 17 digits, so comparing the strings orders them the same way as
                // comparing their numbers.
                assertEquals(17, mtime.length());
                // last starts empty and any mtime sorts after it, so the check on the first pass
                // always holds; later passes require each stamp to be strictly after the one
                // before.
                assertTrue(mtime.compareTo(last) > 0, mtime + " after " + last);
                last = mtime;
            }

            // a row already ahead of the clock is still passed
            db.update("update update_time set mtime = '99990101000000000' where tname = 'policy'");
            service.b("policy");
            assertEquals("99990101000000001", db.queryString("select mtime from update_time where tname = 'policy'"));

            service.send("/L alice 127.0.0.9");
            // The command text itself becomes the tname of an update_time row, and the count
            // checks that exactly one such row exists.
            assertEquals(1, db.queryInt("select count(*) from update_time where tname = '/L alice 127.0.0.9'"));
        }
    }
}
