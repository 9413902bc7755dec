package admin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import app.dhcp.DhcpSetup;
import app.dhcp.IpPool;
import dbutil.lib.Database;
import nxd.dao.DhcpLeasedIpDao;
import nxd.dao.RedirectionDao;
import nxd.data.RedirectionData;
import nxd.filter.RedirectStore;
import nxd.service.ReclassifyService;
import nxd.session.LoginSessionRegistry;
import testutil.TestHome;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ConfigLoader's poll of update_time: a table a DAO changed is reloaded, and a command row a DAO
 * wrote is run.
 */
class ConfigLoaderTest {

    private static final String MAC = "02:00:00:00:00:61";

    @SuppressWarnings("deprecation")
    @Test
    void reloadsARedirectionAndUserMacsAndReleasesALeaseWithinItsPoll(@TempDir Path home) throws Exception {
        TestHome.enter(home);
        ConfigLoader loader = null;
        try {
            Files.createDirectories(home.resolve("conf"));
            Files.writeString(Paths.get(AppPaths.DHCP_CONFIG_FILE),
                    "start_ip=127.0.0.61\nend_ip=127.0.0.63\nsubnet_mask=255.255.255.0\nlease_seconds=3600\n");
            DhcpSetup.getInstance().load();
            IpPool pool = IpPool.getInstance();
            pool.reloadPool();
            // The lease that the lease delete below must release.
            String ip = pool.getUnleasedIp(MAC, "pc61");

            // as Main starts it; Main is only called on a DNS setting change
            loader = new ConfigLoader(null);
            loader.start();
            ConfigLoader started = loader;
            await(() -> started.getState() == Thread.State.TIMED_WAITING); // first read of update_time done

            RedirectionData r = new RedirectionData();
            r.src = "moved.example";
            r.dst = "127.0.0.9";
            // Checked absent first, so the await below shows a reload and not a value that was
            // already there.
            assertNull(RedirectStore.getInstance().getRedirectIp("moved.example"));
            assertTrue(new RedirectionDao().insert(r));
            await(() -> "127.0.0.9".equals(RedirectStore.getInstance().getRedirectIp("moved.example")));

            // the console's lease delete sends /DEL_LEASED_IP, which releases the lease in memory
            assertFalse(pool.findLeasedIp(ip).isExpired());
            assertTrue(new DhcpLeasedIpDao().delete(ip, MAC.toUpperCase()));
            await(() -> pool.findLeasedIp(ip).isExpired());

            // a MAC bound to a user, marked changed under its table's name, reloads the users
            try (Database db = DbPool.getInstance().getConfigDb()) {
                db.update("insert into user(id, name) values(61, 'pc61user')");
                db.update("insert into user_mac(user_id, mac) values(61, ?)", MAC);
            }
            ReclassifyService.getInstance().notifyChange("user_mac");
            await(() -> LoginSessionRegistry.getInstance().findUserByLeaseName(MAC) != null);
        } finally {
            if (loader != null) {
                // ConfigLoader has no stop of its own, and the JVM is shared with other test homes
                loader.stop();
            }
            TestHome.leave();
        }
    }

    /** Up to 10 s: five polls. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks every 50 ms and fails the test once 10 s have passed.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "not within 10 s");
            Thread.sleep(50);
        }
    }
}
