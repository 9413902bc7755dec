/*
 * Mirrors domain category changes from the master database into the local one. The two static
 * helpers append rows to cluster_sync with action 1 (add a domain to a category) or action 2
 * (remove it). The thread waits 20 seconds, then runs syncBlocklist every 120 seconds. Each pass
 * reads the master's cluster_sync rows with an id above the local maximum, applies each one to
 * domain_jahas, and copies the row locally so it is not replayed.
 */
package nxd.daemon;

import admin.AppConfig;
import admin.DbPool;
import dbutil.lib.Database;
import dbutil.lib.RowSet;
import dbutil.lib.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterSync extends Thread {

    private Logger logger = null;
    private AppConfig config = null;
    private DbPool dbPool = null;

    public ClusterSync() {
        setName("ClusterSync");
        logger = LoggerFactory.getLogger(getClass());
        config = AppConfig.getInstance();
        dbPool = DbPool.getInstance();
    }

    /**
     * Appends a single add request (action 1) for this domain and category to whichever database
     * is passed in.
     */
    public static void queueDomainAdd(Database db, String domain, int categoryId) {
        String sql = "insert into cluster_sync(domain, category_id, action) values(?, ?, 1)";
        db.update(sql, new Object[] {domain, categoryId});
    }

    public static void queueBlocklistRemoval(Database db, int blocklistId) {
        // One insert-select queues a removal (action 2) for every cached domain of the blocklist
        // whose merge_flag is true; if no rows match, nothing is queued.
        String sql = "insert into cluster_sync(domain, category_id, action) select domain, category_id, 2 from blocklist_cache where blocklist_id = ? and merge_flag = true";
        db.update(sql, new Object[] {blocklistId});
    }

    // Replays the master node's cluster_sync rows that are newer than the local ones.
    private void syncBlocklist() {
        try(Database dbLocal = dbPool.jahaslistLocal()) {
            // The highest local id marks how far this node has replayed the master's log; master
            // rows at or below it are skipped.
            int maxId = dbLocal.queryInt("select max(id) from cluster_sync");

            try(Database dbMaster = dbPool.jahaslistMaster()) {
                String sql = "select * from cluster_sync where id > " + maxId;

                try(RowSet rs = dbMaster.openRowSet(sql)) {
                    int cnt = 0;
                    while (rs.next()) {
                        int id = rs.getInt("id");
                        String ctime = rs.getString("ctime");
                        String domain = rs.getString("domain");
                        int categoryId = rs.getInt("category_id");
                        int action = rs.getInt("action");
                        logger.debug("ClusterSync.syncBlocklist, id = {}, ctime = {}, domain = {}, categoryId = {}, action = {}."
                            ,id, ctime, domain, categoryId, action);

                        // 1 = add, 2 = remove
                        if(action == 1)
                            dbLocal.update("merge into domain_jahas(domain, category) key(domain) values(?, ?)", new Object[] {domain, categoryId});
                        else if(action == 2)
                            dbLocal.update("delete from domain_jahas where domain = ? and category = ?", new Object[] {domain, categoryId});

                        // The master row is copied with its own id and ctime, which raises the
                        // local maximum so the next pass starts after it. A row whose action is
                        // neither 1 nor 2 is still copied and counted, but domain_jahas is left
                        // unchanged.
                        dbLocal.update("insert into cluster_sync(id, ctime, domain, category_id, action) values(?, ?, ?, ?, ?)",
                            new Object[] {id, ctime, domain, categoryId, action});
                        cnt++;
                    }

                    logger.info("ClusterSync.syncBlocklist, Done for {} domains.", cnt);

                } catch (Exception e) {
                    // A failure partway through keeps the rows already copied, so the next pass
                    // resumes after the last one applied.
                    logger.error("ClusterSync.syncBlocklist, RowSet, " + e.toString());
                }
            } catch (Exception e) {
                logger.error("ClusterSync.syncBlocklist, dbMaster, " + e.toString());
            }
        } catch (Exception e) {
            // Errors at any level are only logged; run calls this method again on its next cycle.
            logger.error("ClusterSync.syncBlocklist, dbLocal, " + e.toString());
        }
    }

    @Override
    public void run() {
        StringUtils.sleep(20000);
        while(true) {
            syncBlocklist();
            StringUtils.sleep(120000);
        }
    }
}
