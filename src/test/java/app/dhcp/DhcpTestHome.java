package app.dhcp;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import admin.AppPaths;
import admin.DbPool;
import admin.DbSchema;
import dbutil.lib.Database;
import nxd.filter.IpFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A scratch home for the DHCP tests: conf/dhcp.properties with a three-address range on loopback
 * (127.0.0.51-53, .53 reserved for RESERVED_MAC), and the config and traffic DBs from DbSchema.
 * The DHCP classes are singletons, so every test starts from an empty lease table and a reloaded
 * pool.
 */
final class DhcpTestHome {

    static final String LISTEN_IP = "127.0.0.1";
    static final String RESERVED_IP = "127.0.0.53";
    static final String RESERVED_MAC = "02:00:00:00:00:99";

    private static boolean ready = false;

    private DhcpTestHome() {
    }

    static synchronized void reset() throws Exception {
        // The scratch home and the DBs are made once per JVM; later calls only reset state.
        if (!ready) {
            Path home = Files.createTempDirectory("dhcp-home");
            // Set before AppPaths.init so the paths resolve inside the scratch home.
            System.setProperty("user.dir", home.toString());
            AppPaths.init();
            // The range ends at RESERVED_IP, so the reserved address is the range's last one.
            Path conf = Paths.get(AppPaths.DHCP_CONFIG_FILE);
            Files.createDirectories(conf.getParent());
            Files.write(conf, String.join("\n",
                    "listen_ip=" + LISTEN_IP, "start_ip=127.0.0.51", "end_ip=" + RESERVED_IP,
                    "subnet_mask=255.255.255.0", "gateway_ip=127.0.0.1", "dns_ip=127.0.0.1",
                    "lease_seconds=3600", "run_dhcp=1", "").getBytes(StandardCharsets.UTF_8));
            Logger log = LoggerFactory.getLogger(DhcpTestHome.class);
            if (!DbSchema.createConfigDb(log) || !DbSchema.createTrafficDb(log)) {
                throw new IllegalStateException("DbSchema failed");
            }
            ready = true;
        }

        // Tests change DhcpSetup fields, so they are reread from the file.
        DhcpSetup.getInstance().load();
        IpFilter.getInstance().clear();
        // Added again because some tests clear IpFilter.
        IpFilter.getInstance().add(RESERVED_IP, RESERVED_MAC);
        try (Database db = DbPool.getInstance().getConfigDb()) {
            // The table is emptied before reloadPool, so the pool starts with no leases.
            db.update("delete from dhcp_ip_pool");
        }
        IpPool.getInstance().reloadPool();
    }

    static Database configDb() {
        return DbPool.getInstance().getConfigDb();
    }

    static Database trafficDb() {
        return DbPool.getInstance().getTrafficDb();
    }
}
