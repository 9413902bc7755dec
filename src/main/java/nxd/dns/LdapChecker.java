package nxd.dns;

import java.util.LinkedHashMap;
import java.util.Map;

import admin.DbPool;
import dbutil.lib.Database;
import dbutil.lib.RowSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Active Directory domains of table ldap (ldap_type 1 with a domain) and the host of each,
 * the domain controller that also answers the domain's DNS names. reload() reads them again when
 * table ldap changes.
 */
public class LdapChecker {

    private static LdapChecker instance = null;

    private final Logger logger = LoggerFactory.getLogger(getClass());
    /** Read on first use, as ConfigLoader calls reload() only when table ldap changes. */
    private volatile Map<String, String> servers = null;

    private LdapChecker() {
    }

    public static synchronized LdapChecker getInstance() {
        if (instance == null) {
            instance = new LdapChecker();
        }
        return instance;
    }

    public void reload() {
        // Filled before it is published, so getServer never sees a half-read table.
        Map<String, String> map = new LinkedHashMap<>();
        String sql = "select domain, host from ldap where ldap_type = 1 and length(domain) > 0";
        try (Database db = DbPool.getInstance().getDb(); RowSet rs = db.openRowSet(sql)) {
            while (rs.next()) {
                // Lower-cased to match the lower-cased names in getServer.
                map.put(rs.getString("domain").trim().toLowerCase(), rs.getString("host").trim());
            }
        }
        // Volatile, so a reload on one thread is seen by the request threads.
        servers = map;
        logger.info("LdapChecker.reload, AD domains = {}.", map);
    }

    /** The domain controller of the AD domain name is in (or is), or null. */
    public String getServer(String name) {
        if (servers == null) {
            reload();
        }
        String n = name.toLowerCase();
        // The first match in table order wins. The dot keeps "corp.local" from matching
        // "xcorp.local", while "a.corp.local" still matches.
        for (Map.Entry<String, String> e : servers.entrySet()) {
            String domain = e.getKey();
            if (n.equals(domain) || n.endsWith("." + domain)) {
                return e.getValue();
            }
        }
        return null;
    }
}
