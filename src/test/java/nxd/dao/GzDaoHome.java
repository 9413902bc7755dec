/*
 * Base for DAO test classes that need a scratch home. Each class enters TestHome in its own
 * temporary folder, reloads AppConfig defaults and creates the export folder, and on leaving
 * undoes both. Before each test update_time is emptied, so notified sees only that test's changes.
 * The helpers run statements on the config or traffic database and assert that each update returns
 * true.
 */
package nxd.dao;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import admin.AppConfig;
import admin.AppPaths;
import dbutil.lib.Database;
import testutil.TestHome;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** The G–Z DAO test classes' scratch home (TestHome) with settings defaults; no change notice at each start. */
abstract class GzDaoHome {

    @TempDir
    static Path home;

    @BeforeAll
    static void enterHome() throws Exception {
        TestHome.enter(home);
        // Reloaded after entering the home so settings come from the new home.
        AppConfig.getInstance().reload();
        Files.createDirectories(Paths.get(AppPaths.exportDir));
    }

    @AfterAll
    static void leaveHome() {
        TestHome.leave();
        // Reloaded after leaving so later classes do not see this home's settings.
        AppConfig.getInstance().reload();
    }

    @BeforeEach
    void noNotice() {
        sql("delete from update_time");
    }

    static void sql(String sql, Object... args) {
        try (Database db = DaoUtil.getDbConfig()) {
            assertTrue(db.update(sql, args), sql);
        }
    }

    static void tsql(String sql, Object... args) {
        try (Database db = DaoUtil.getDbTraffic()) {
            assertTrue(db.update(sql, args), sql);
        }
    }

    static int q(String sql, Object... args) {
        try (Database db = DaoUtil.getDbConfig()) {
            return db.queryInt(sql, args);
        }
    }

    /** Whether a change notice for t was written since the test began or the last call. */
    static boolean notified(String t) {
        // The delete that follows means each call reports only notices written since the previous
        // call.
        boolean found = q("select count(*) from update_time where tname = ?", t) > 0;
        sql("delete from update_time");
        return found;
    }

    static void write(String path, String text) throws Exception {
        // Creates the parent folders first, so a path deep in a fresh home can be written.
        Files.createDirectories(Paths.get(path).getParent());
        Files.writeString(Paths.get(path), text);
    }
}
