package testutil;

import java.nio.file.Path;

import admin.AppPaths;
import admin.DbSchema;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A scratch home for one test class in the shared test JVM: enter() points user.dir and AppPaths
 * at the folder and creates the config, traffic, local and jahaslist databases there (DbSchema);
 * leave() points them back.
 */
public final class TestHome {

    private static String oldDir;

    private TestHome() {
    }

    public static void enter(Path home) {
        // Saved for leave(); calling enter() twice without leave() overwrites it with the first
        // scratch folder.
        oldDir = System.getProperty("user.dir");
        System.setProperty("user.dir", home.toString());
        AppPaths.init();
        Logger log = LoggerFactory.getLogger(TestHome.class);
        // && stops at the first database that fails. On the throw user.dir stays switched, so
        // leave() is still needed.
        if (!(DbSchema.createConfigDb(log) && DbSchema.createTrafficDb(log) && DbSchema.createLocalDb(log)
                && DbSchema.createBuiltinListDb(log))) {
            throw new IllegalStateException("DbSchema failed in " + home);
        }
    }

    public static void leave() {
        // Before any enter(), oldDir is null and setProperty throws NullPointerException.
        System.setProperty("user.dir", oldDir);
        AppPaths.init();
    }
}
