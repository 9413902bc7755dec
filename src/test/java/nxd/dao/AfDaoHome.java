package nxd.dao;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import admin.AppConfig;
import admin.AppPaths;
import dbutil.lib.Database;
import dbutil.lib.RowSet;
import testutil.TestHome;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * The A–F DAO tests' scratch home, one per test class: TestHome's databases, conf/, resources/,
 * webapp/ and the export folder, default settings, an admin port where nothing listens; no change
 * notice at each test's start.
 */
abstract class AfDaoHome {

    /**
     * Static, so one directory serves every test of a subclass.
     */
    @TempDir
    static Path home;

    @BeforeAll
    static void enterHome() throws Exception {
        TestHome.enter(home);
        for (String dir : new String[] { "conf", "resources", "webapp", AppPaths.exportDir }) {
            Files.createDirectories(home.resolve(dir));
        }
        AppConfig config = AppConfig.getInstance();
        // Reload first, so that the overrides below are not replaced by the defaults.
        config.reload();
        config.listenIp = "127.0.0.1";
        // The port is closed again before it is used, so nothing listens on it.
        config.port = freePort();
    }

    @AfterAll
    static void leaveHome() {
        TestHome.leave();
        // Leave the home first, so the reload reads settings from outside the scratch home.
        AppConfig.getInstance().reload();
    }

    @BeforeEach
    void clearNotices() {
        // Drops notices left by setup or earlier tests.
        notices();
    }

    static int freePort() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    /** The change notices (update_time rows) written since the last call, oldest first; then removed. */
    static List<String> notices() {
        List<String> list = new ArrayList<>();
        // Oldest first by mtime. The rows are deleted after reading, so the next call returns only
        // newer ones.
        try (Database db = DaoUtil.getDbConfig(); RowSet rs = db.openRowSet("select tname from update_time order by mtime")) {
            while (rs.next()) {
                list.add(rs.getString("tname"));
            }
            db.update("delete from update_time");
        }
        return list;
    }

    /** Runs each statement on db (a DaoUtil handle), then closes it. */
    static void sql(Database db, String... statements) {
        // The caller's handle is always closed here, even when a statement fails.
        try (Database d = db) {
            for (String s : statements) {
                // A statement that fails throws, with the statement text as the message.
                if (!d.update(s)) {
                    throw new IllegalStateException(s);
                }
            }
        }
    }

    static int queryInt(Database db, String sql) {
        try (Database d = db) {
            return d.queryInt(sql);
        }
    }
}
