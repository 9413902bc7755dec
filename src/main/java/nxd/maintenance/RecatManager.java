/*
 * Background thread that works through the recat table of pending domain recategorisation rows on
 * the main database. Its run loop refreshes the domain_jahas row count about once an hour. Every
 * five minutes, when traffic is high enough or config.forceRecat is set, it calls cleanRecat.
 * cleanRecat uses that count to choose between forwarding a small batch of rows to Urls.recatUrl
 * and emptying the table outright.
 */
package nxd.maintenance;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import admin.AppConfig;
import admin.DbPool;
import admin.ServerStats;
import admin.Urls;
import nxd.filter.DomainChecker;
import dbutil.lib.Database;
import dbutil.lib.InputValidator;
import dbutil.lib.RowSet;
import dbutil.lib.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecatManager extends Thread {

    private Logger logger = null;
    private AppConfig config = null;
    private DbPool dbManager = null;

    private DomainChecker domainChecker = null;

    /**
     * Row count of domain_jahas on the jahas database. run loads it before the first cleanRecat
     * call, and cleanRecat compares it with 4,000,000.
     */
    private int jahasCount = 0;

    public RecatManager() {
        this.setName("RecatMan");
        this.logger = LoggerFactory.getLogger(this.getClass());
        this.config = AppConfig.getInstance();
        this.dbManager = DbPool.getInstance();
        this.domainChecker = DomainChecker.getInstance();
    }

    private void loadJahasCount() {
        String sql = "select count(*) from domain_jahas";
        try (Database db = DbPool.getInstance().getJahasDb()) {
            this.jahasCount = db.queryInt(sql);
        }
    }

    /**
     * Below 4,000,000 jahas rows the whole recat table is truncated. Otherwise at most 20 rows are
     * handled: those older than seven days (ctime compared as yyyyMMddHHmm text) or with a
     * positive score.
     */
    private void cleanRecat() {
        if (this.jahasCount >= 4000000) {
            String sql = "select * from recat where ctime <  formatdatetime(dateadd('DAY', -7, now()), 'yyyyMMddHHmm') or score > 0 limit 20";
            try (Database db = this.dbManager.getMainDb()) {
                try ( RowSet rs = db.openRowSet(sql)) {
                    while (rs.next()) {
                        int id = rs.getInt("id");
                        String domain = rs.getString("domain");
                        int categoryId = rs.getInt("category_id");
                        String categoryName = rs.getString("category_name");
                        int blacklistType = rs.getInt("blacklist_type");
                        int score = rs.getInt("score");
                        // Rows with category 0, a category of 100 or more, or a negative score are
                        // left in the table untouched.
                        if (categoryId == 0 || categoryId >= 100 || score < 0) {
                            continue;
                        }
                        // A name needs a dot and must not end in .app or .proxy; anything else is
                        // logged and its row deleted.
                        if (domain.contains(".") && !domain.endsWith(".app") && !domain.endsWith(".proxy")) {
                            int cnt = db.queryInt("select count(*) from category_domain where domain = ? and category_id = ?", new Object[]{domain, categoryId});
                            // A row is forwarded only if it has a nonzero score or its domain
                            // already holds this category in category_domain. An old zero-score
                            // row with no such match is just deleted.
                            if (score != 0 || cnt != 0) {
                                db.update("delete from recat where id = " + id);
                                // The five-second pause spaces out the outbound requests, of which
                                // there are at most 20 per call.
                                StringUtils.sleep(5000);
                                // Strip scheme, path, leading wildcard and www prefix
                                domain = domain.replaceAll("^.*://|/.*$", "").replaceFirst("^\\*.", "").replaceFirst("^www(\\d+)?.", "");
                                if (!this.domainChecker.domainExists(domain, 1, true)) {
                                    this.logger.info("RMr, Domain not exists! - {}", domain);
                                    db.update("delete from recat where id = " + id);
                                } else {
                                    // Parameters are dm, ct, bt and sc. Only the category name is
                                    // URL-encoded, and 20 is passed as the timeout argument.
                                    String response = InputValidator.httpGet(String.format("%s?dm=%s&ct=%s&bt=%s&sc=%s", Urls.recatUrl, domain, URLEncoder.encode(categoryName, StandardCharsets.UTF_8), blacklistType, score), 20);
                                    // A reply starting with /ERR ends this batch; rows not yet
                                    // reached stay in the table for the next pass.
                                    if (StringUtils.isNotEmpty(response) && response.startsWith("/ERR")) {
                                        this.logger.debug("RMr, recat failed!");
                                        break;
                                    }
                                }
                            } else {
                                db.update("delete from recat where id = " + id);
                            }
                        } else {
                            this.logger.info("RMr, Invalid domain! - {}", domain);
                            db.update("delete from recat where id = " + id);
                        }
                    }
                }
            }
        } else {
            try (Database db = DbPool.getInstance().getMainDb()) {
                db.update("truncate table recat");
            }
        }
    }

    @Override
    public void run() {
        // One-minute delay before the first pass; each later pass starts five minutes after the
        // previous one ends.
        StringUtils.sleep(60000);
        int i = 0;
        while (true) {
            // With five-minute sleeps, every 12th pass (i = 0, 12, 24, ...) reloads the count, so
            // roughly once an hour.
            if (i % 12 == 0) {
                this.loadJahasCount();
            }
            ServerStats mon = ServerStats.getInstance();
            // && binds tighter than ||, so forceRecat alone is enough. Otherwise requestCount must
            // exceed 10000 and ipCount must exceed 10.
            if (config.forceRecat || mon.getRequestCount() > 10000 && mon.getIpCount() > 10) {
                this.cleanRecat();
            }
            StringUtils.sleep(5 * 60 * 1000);
            i++;
        }
    }

}
