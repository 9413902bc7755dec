/*
 * Starts one cluster node in its own JVM: it creates the three databases, exiting with status 1 if
 * any fails, serves the database folder through an H2 TCP server on the configured port, then
 * starts the listeners on a master or the master check and sync threads on a slave. Only after all
 * of that does it announce readiness, which the parent test waits for; a slave then polls
 * MasterCheck every 200 ms.
 */
package nxd.daemon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import admin.AppConfig;
import admin.AppPaths;
import admin.DbSchema;
import nxd.net.NodeListener;
import nxd.net.UdpListener;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.h2.tools.Server;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A cluster node for ClusterTest (a JVM whose working directory is its home): what admin.Main
 * starts for the cluster. Prints "ready", and on a slave "masterDown=..." on each change.
 */
public class ClusterNode {

    public static void main(String[] args) throws Exception {
        BasicConfigurator.configure();
        org.apache.log4j.Logger.getRootLogger().setLevel(Level.INFO);
        Logger log = LoggerFactory.getLogger(ClusterNode.class);
        AppConfig config = AppConfig.getInstance();
        // && short-circuits, so once one database fails to be created the later ones are not
        // attempted.
        if (!(DbSchema.createConfigDb(log) && DbSchema.createLocalDb(log) && DbSchema.createBuiltinListDb(log))) {
            System.exit(1);
        }
        List<String> tcp = new ArrayList<>(Arrays.asList("-baseDir", AppPaths.dbFolder, "-tcpPort",
                String.valueOf(config.dbTcpPort)));
        // Only a master's H2 server accepts connections from other hosts; without -tcpAllowOthers
        // a slave's server accepts local ones only.
        if (config.isMaster) {
            tcp.add("-tcpAllowOthers");
        }
        Server.createTcpServer(tcp.toArray(new String[0])).start();

        if (config.isMaster) {
            NodeListener.getInstance().start();
            UdpListener.getInstance().start();
        }
        if (config.isSlave) {
            MasterCheck.getInstance().start();
            new ClusterSync().start();
        }
        System.out.println("ready");

        boolean down = false;
        // Runs only on a slave; down holds the last printed state, so a line is printed only when
        // masterDown changes.
        while (config.isSlave) {
            if (MasterCheck.getInstance().masterDown != down) {
                down = !down;
                System.out.println("masterDown=" + down);
            }
            Thread.sleep(200);
        }
    }
}
