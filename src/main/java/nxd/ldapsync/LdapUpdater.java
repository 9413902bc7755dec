package nxd.ldapsync;

import java.util.LinkedHashMap;
import java.util.Map;

import admin.DbPool;
import dbutil.lib.Database;
import dbutil.lib.RowSet;
import dbutil.lib.StringUtils;
import nxd.service.ReclassifyService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LDAP import. doImport(id) imports one ldap row now (the admin console's "import"); the thread
 * imports every ldap row whose period (minutes, 0 = off) divides the minutes since the epoch,
 * checked once a minute. One import runs at a time. After an import that changed rows the daemon
 * is told to reload groups and users.
 */
public class LdapUpdater extends Thread {
    /**
     * Static, so the admin console's import and the periodic imports never run at the same time.
     */
    private static final Object IMPORT_LOCK = new Object();

    private Logger log = null;

    public LdapUpdater() {
        setName("LdapUpdater");
        log = LoggerFactory.getLogger(getClass());
    }

    /**
     * The import summary (SyncStats), or null when the host can't be reached or read; the reason
     * is logged.
     */
    public String doImport(int ldapId) {
        synchronized (IMPORT_LOCK) {
            LdapAgent agent = new LdapAgent(ldapId);
            try {
                if (!agent.connectDefault()) {
                    log.error("LdapUpdater.doImport, Couldn't connect, id = {}, {}", ldapId, agent.getError());
                    return null;
                }
                SyncStats stats = agent.runSync();
                if (stats == null) {
                    log.error("LdapUpdater.doImport, Import failed, id = {}, {}", ldapId, agent.getError());
                    return null;
                }

                // Failed counts are left out, so an import that only failed rows triggers no
                // reload.
                if (stats.usersAdded + stats.usersDeleted + stats.groupsAdded + stats.groupsDeleted
                        + stats.userGroupsAdded + stats.userGroupsDeleted
                        + stats.groupGroupsAdded + stats.groupGroupsDeleted > 0) {
                    // "grp" reloads groups (with grp_grp) and then users (with user_grp).
                    ReclassifyService.getInstance().notifyChange("grp");
                }
                log.info("LdapUpdater.doImport, id = {}, {}", ldapId, stats);
                return stats.toString();
            } finally {
                // Closed on every path, including a failed connect.
                agent.close();
            }
        }
    }

    @Override
    public void run() {
        // Starts from the current minute, so there is no import in the minute the thread starts.
        long last = currentMinute();
        while (true) {
            StringUtils.sleep(1000);

            long minute = currentMinute();
            if (minute == last) {
                continue;
            }
            // Only the current minute is checked. If imports take longer than a minute, the
            // minutes in between are skipped, and a period due in one of them is missed.
            last = minute;

            for (Map.Entry<Integer, Integer> e : loadPeriods().entrySet()) {
                // Counted in minutes since the epoch. A period of 60 imports when that count
                // divides by 60, which is at the top of each UTC hour.
                if (minute % e.getValue() != 0) {
                    continue;
                }
                log.info("LdapUpdater.run, Periodic import, id = {}.", e.getKey());
                doImport(e.getKey());
            }
        }
    }

    private static long currentMinute() {
        return System.currentTimeMillis() / 60000L;
    }

    /**
     * ldap id → period, for the rows with a period.
     */
    private Map<Integer, Integer> loadPeriods() {
        Map<Integer, Integer> periods = new LinkedHashMap<>();
        try (Database db = DbPool.getInstance().getConfigDb();
                RowSet rs = db.openRowSet("select id, period from ldap where period > 0 order by id")) {
            while (rs.next()) {
                periods.put(rs.getInt("id"), rs.getInt("period"));
            }
        } catch (Exception e) {
            log.error("LdapUpdater.loadPeriods, {}", e.toString());
        }
        return periods;
    }
}
