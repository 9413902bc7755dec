package nxd.tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import dbutil.lib.Database;
import dbutil.lib.RowSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Removes garbage from the traffic DB: rows of the name tables log_domain, log_user and log_clt_ip
 * that no row of log or block refers to any more (their ids are the domain_id, user_id and
 * clt_ip_id of those rows). log_category is left alone: its ids are the category ids. NxAdmin's
 * dbclean runs collectGarbage, then deleteGarbage, on the traffic DB while the server is stopped.
 */
public class DbCleaner {
    /**
     * The most ids one delete statement binds. For example, 1,234 ids go out as statements of 500,
     * 500 and 234.
     */
    private static final int BATCH = 500;

    /** name table, and the column of log and block that holds its ids */
    private static final String[][] NAME_TABLES = {
        { "log_domain", "domain_id" },
        { "log_user", "user_id" },
        { "log_clt_ip", "clt_ip_id" },
    };

    private Logger log = null;
    private boolean verbose = false;
    /**
     * Filled by collectGarbage and emptied by deleteGarbage. LinkedHashMap keeps the NAME_TABLES
     * order for deleting and for the reports.
     */
    private Map<String, List<Integer>> garbage = new LinkedHashMap<>();

    /**
     * @param verbose also print each table's count on standard output
     */
    public DbCleaner(boolean verbose) {
        log = LoggerFactory.getLogger(getClass());
        this.verbose = verbose;
    }

    /**
     * Finds the ids of the unreferenced name rows, table by table.
     */
    public void collectGarbage(Database db) {
        garbage.clear();
        for (String[] t : NAME_TABLES) {
            // Table and column names are formatted into the SQL because only values can be bound.
            // They come from NAME_TABLES only.
            String sql = String.format("select t.id from %s t"
                    + " where not exists (select 1 from log where %s = t.id)"
                    + " and not exists (select 1 from block where %s = t.id)", t[0], t[1], t[1]);
            List<Integer> ids = new ArrayList<>();
            try (RowSet rs = db.openRowSet(sql)) {
                while (rs.next()) {
                    ids.add(rs.getInt("id"));
                }
            }
            garbage.put(t[0], ids);
            report(String.format("%s: %d unused rows found.", t[0], ids.size()));
        }
    }

    /**
     * Deletes the rows collectGarbage found, in batches.
     */
    public void deleteGarbage(Database db) {
        // Deletes only the ids that were collected. Without an earlier collectGarbage on this
        // instance, nothing is deleted.
        for (Map.Entry<String, List<Integer>> e : garbage.entrySet()) {
            List<Integer> ids = e.getValue();
            int deleted = 0;
            for (int i = 0; i < ids.size(); i += BATCH) {
                List<Integer> part = ids.subList(i, Math.min(i + BATCH, ids.size()));
                String sql = String.format("delete from %s where id in (%s)", e.getKey(),
                        String.join(", ", Collections.nCopies(part.size(), "?")));
                // A failed batch is logged and skipped, so the reported count covers only the
                // batches that went through.
                if (db.update(sql, part.toArray())) {
                    deleted += part.size();
                } else {
                    log.error("DbCleaner.deleteGarbage, Couldn't delete from {}.", e.getKey());
                }
            }
            report(String.format("%s: %d rows deleted.", e.getKey(), deleted));
        }
        garbage.clear();
    }

    private void report(String msg) {
        log.info("DbCleaner, {}", msg);
        if (verbose) {
            System.out.println(msg);
        }
    }
}
