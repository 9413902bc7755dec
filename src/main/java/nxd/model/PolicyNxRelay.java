package nxd.model;

import admin.DbPool;
import nxd.zone.SystemState;
import dbutil.lib.Database;
import dbutil.lib.RowSet;

/**
 * The NxRelay policy: whether relays filter (table policy_nxrelay) and the local DNS server and
 * local domains they leave to it, which come from the DNS setup. ConfigLoader reloads it after
 * dns_setup, so those two follow the DNS setup.
 */
public class PolicyNxRelay {

    private static PolicyNxRelay instance = null;

    public boolean enableFilter = false;
    public String localDns = "";
    public String localDomain = "";

    private PolicyNxRelay() {
    }

    public static synchronized PolicyNxRelay getInstance() {
        if (instance == null) {
            instance = new PolicyNxRelay();
        }
        return instance;
    }

    /**
     * Synchronized with describe(), so it never shows a half-reloaded state.
     */
    public synchronized void reload() {
        try (Database db = DbPool.getInstance().getConfigDb();
                RowSet rs = db.queryRowSet("select enable_filter from policy_nxrelay limit 1")) {
            enableFilter = rs.str2bool("enable_filter");
        }
        // The DNS values are copied at reload, so later SystemState changes show here only after
        // the next reload().
        SystemState dns = SystemState.getInstance();
        localDns = dns.localDns;
        localDomain = dns.localDomain;
    }

    public synchronized String describe() {
        return "enableFilter = " + enableFilter + ", localDns = " + localDns + ", localDomain = " + localDomain;
    }
}
