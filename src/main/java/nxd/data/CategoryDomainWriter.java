package nxd.data;

import admin.AppConfig;
import admin.AppPaths;
import admin.DbPool;
import admin.Urls;
import nxd.daemon.ClusterSync;
import nxd.dao.JahaslistDao;
import dbutil.lib.Database;
import dbutil.lib.FileUtil;
import dbutil.lib.InputValidator;
import dbutil.lib.RowSet;
import dbutil.lib.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the domains of the built-in category list into the jahaslist DB (domain_jahas).
 *
 * The list as last downloaded by CategoryUpdater is kept in the db folder as jahaslist.txt, one
 * domain a line, "domain,categoryId" (the form JahaslistDao exports and imports), and beside it
 * jahaslist-info.txt, the update server's info line for that list: "yyyyMMddHHmm,domainCount".
 */
public class CategoryDomainWriter {
    private static final String LIST_FILE = "jahaslist.txt";
    private static final String INFO_FILE = "jahaslist-info.txt";
    private static final int INFO_TIMEOUT_SEC = 10;

    private Logger logger = null;

    public CategoryDomainWriter() {
        logger = LoggerFactory.getLogger(getClass());
    }

    static String listFile() {
        return AppPaths.dbFolder + "/" + LIST_FILE;
    }

    static String infoFile() {
        return AppPaths.dbFolder + "/" + INFO_FILE;
    }

    /**
     * The update server's info on the current list: [0] its time (yyyyMMddHHmm), [1] its domain
     * count; null when the server can't be reached or answers nothing.
     */
    public static String[] fetchUpdateInfo() {
        String text = InputValidator.fetchUrl(Urls.jahaslistInfoUrl, INFO_TIMEOUT_SEC);
        if (StringUtils.isBlank(text)) {
            return null;
        }
        // Only the first line counts, split on commas with each field trimmed; "t,n" gives ["t",
        // "n"], and a line without a comma gives one entry.
        String[] arr = text.trim().split("\\R", 2)[0].split(",");
        for (int i = 0; i < arr.length; i++) {
            arr[i] = arr[i].trim();
        }
        return arr;
    }

    /**
     * On a slave: fills this node's domain_jahas from the master's when it is still empty, so
     * lookups work before the cluster sync has replayed anything.
     */
    public void prepare() {
        DbPool pool = DbPool.getInstance();
        try (Database local = pool.jahaslistLocal()) {
            // A node that already has any row is left as it is, so this copy never runs over rows
            // written earlier.
            if (local.queryInt("select count(*) from domain_jahas") > 0) {
                return;
            }
            int count = 0;
            try (Database master = pool.jahaslistMaster();
                    RowSet rs = master.openRowSet("select domain, category from domain_jahas")) {
                // Keyed on domain, so a domain already present gets the master's category instead
                // of a second row.
                String sql = "merge into domain_jahas(domain, category) key(domain) values(?, ?)";
                while (rs.next()) {
                    // Only rows that update reports as written are counted.
                    if (local.update(sql, rs.getString("domain"), rs.getString("category"))) {
                        count++;
                    }
                }
            }
            logger.info("CDWp, Copied {} domains from the master node.", count);
        } catch (Exception ex) {
            logger.error("CDWp, {}", ex.toString());
        }
    }

    /**
     * At start: writes the whole stored list into domain_jahas when that table is empty.
     */
    public void writeAll() {
        int count;
        try (Database db = DbPool.getInstance().jahaslistMaster()) {
            count = db.queryInt("select count(*) from domain_jahas");
        }
        // An empty table with no stored list leaves nothing to write.
        if (count > 0 || !FileUtil.exists(listFile())) {
            return;
        }
        logger.info("CDWwA, Writing {} into domain_jahas.", listFile());
        importList();
    }

    /**
     * Puts one domain in a category of this node's list; the master queues it for the other
     * nodes.
     */
    public void write(int categoryId, String domain) {
        String sql = "merge into domain_jahas(domain, category) key(domain) values(?, ?)";
        try (Database db = DbPool.getInstance().jahaslistLocal()) {
            // The merge replaces any earlier category of the domain.
            db.update(sql, domain, categoryId + "");
            // Only the master queues the change; other nodes get it through ClusterSync.
            if (AppConfig.getInstance().isMaster) {
                ClusterSync.queueDomainAdd(db, domain, categoryId);
            }
        } catch (Exception ex) {
            logger.error("CDWw, {}", ex.toString());
        }
    }

    /**
     * Replaces domain_jahas with the stored list, dropping every local change; false when there
     * is no stored list or nothing could be written.
     */
    public boolean restore() {
        if (!FileUtil.exists(listFile())) {
            logger.error("CDWr, No stored list! - {}", listFile());
            return false;
        }
        try (Database db = DbPool.getInstance().jahaslistMaster()) {
            // Truncated first; if the import then writes nothing, the table stays empty and false
            // is returned.
            db.update("truncate table domain_jahas");
        }
        return importList() > 0;
    }

    /**
     * Merges the stored list into domain_jahas; the number of domains written.
     */
    int importList() {
        // Merges on top of the rows already there; only restore() empties the table first.
        return new JahaslistDao().importFile(listFile(), false, false);
    }
}
