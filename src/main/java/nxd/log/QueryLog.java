package nxd.log;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import admin.DbPool;
import admin.LicenseManager;
import app.dns.handler.DnsRequest;
import nxd.category.CategoryNameLookup;
import dbutil.lib.Database;
import dbutil.lib.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The query log in the traffic DB. Requests are gathered and written every FLUSH_INTERVAL_MS:
 * <ul>
 * <li>request: one row per minute (ctime yyyyMMddHHmm) and distinct request (verdict, reason,
 * domain, client, user, policy, groups, categories, type), cnt counting them (RequestDao);</li>
 * <li>log, and block for the blocked ones: per minute, domain, user, client and first category,
 * with the ids of log_domain, log_user, log_clt_ip and log_category, and the hour (hh) and day
 * (dd) of the minute (the report DAOs);</li>
 * <li>request_count_1m (rows of request), _5m, _1h and _1d (sums and row counts of log and block,
 * and the distinct domains, users and clients of the day), counted again for the periods the
 * written rows fall in.</li>
 * </ul>
 * Events of the DNS path that are no request (a malformed query) go to the log file.
 */
public class QueryLog {

    private static QueryLog instance = null;

    private static final long FLUSH_INTERVAL_MS = 5000;
    /** Names whose log_* id is kept in memory. */
    private static final int MAX_IDS = 100_000;

    private static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyyMMddHHmm");

    private static final String INSERT_REQUEST = "insert into request(ctime, block_flag, reason_id, domain, clt_ip, user, "
            + "policy, grp, category, cnt, type, detail) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * One entry per distinct request row of the current period; the row itself is the key and the
     * value whose cnt grows.
     */
    private Map<Row, Row> pending = new LinkedHashMap<>();

    /** "table\tname" to its id in log_domain, log_user or log_clt_ip; the least recently used go. */
    private final Map<String, Integer> ids = new LinkedHashMap<String, Integer>(1024, 0.75f, true) {
        private static final long serialVersionUID = 1L;

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Integer> eldest) {
            // With access order, every get() moves a name to the end. Past MAX_IDS the least
            // recently used name goes and is looked up in the DB again on next use.
            return size() > MAX_IDS;
        }
    };

    /** One request row: the request's fields, with cnt counting the requests alike. */
    private static final class Row {
        final String ctime;
        final int blockFlag;
        final int reasonId;
        final String domain;
        final String cltIp;
        final String user;
        final String policy;
        final String grp;
        final String category;
        final int type;
        final String detail;
        final int firstCatId;
        int cnt = 1;

        /**
         * Null strings become "", so equals() and hashCode() can compare them and the columns get
         * "" rather than null.
         */
        Row(String ctime, DnsRequest r) {
            this.ctime = ctime;
            this.blockFlag = r.blocked ? 1 : 0;
            this.reasonId = r.rcode;
            this.domain = StringUtils.nullToEmpty(r.domain);
            this.cltIp = StringUtils.nullToEmpty(r.clientIp);
            this.user = r.getUserName();
            this.policy = r.policy == null ? "" : StringUtils.nullToEmpty(r.policy.policyName);
            this.grp = r.user == null ? "" : StringUtils.nullToEmpty(r.user.getLine());
            this.category = StringUtils.nullToEmpty(r.categoryName);
            this.type = r.qtype;
            this.detail = StringUtils.nullToEmpty(r.reason);
            // nextSetBit gives -1 when no category is set; that becomes 0, which means no category
            // below.
            this.firstCatId = Math.max(0, r.categories.nextSetBit(0));
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Row)) {
                return false;
            }
            Row x = (Row) o;
            // Covers every column written, so requests share a row only when the row would be the
            // same. cnt stays out because it changes.
            return ctime.equals(x.ctime) && blockFlag == x.blockFlag && reasonId == x.reasonId && domain.equals(x.domain)
                    && cltIp.equals(x.cltIp) && user.equals(x.user) && policy.equals(x.policy) && grp.equals(x.grp)
                    && category.equals(x.category) && type == x.type && detail.equals(x.detail)
                    && firstCatId == x.firstCatId;
        }

        @Override
        public int hashCode() {
            return Objects.hash(ctime, blockFlag, reasonId, domain, cltIp, user, policy, grp, category, type, detail, firstCatId);
        }
    }

    private QueryLog() {
        // The writer starts with the first getInstance(). It is a daemon thread, so it does not
        // keep the JVM alive.
        Thread writer = new Thread(this::writeLoop, "QueryLog");
        writer.setDaemon(true);
        writer.start();
    }

    public static synchronized QueryLog getInstance() {
        if (instance == null) {
            instance = new QueryLog();
        }
        return instance;
    }

    /** An event that is no request: its fields (where, what, domain, client) and its message. */
    public void log(String[] fields, String message) {
        logger.warn("QueryLog, [{}] {}", String.join(", ", fields), message);
    }

    /** Counts the request into the row of its minute, and once for the licence (LicenseManager). */
    public void logRequest(DnsRequest request) {
        // The minute is read before taking the lock, so a request waiting on the lock still counts
        // in the minute it came.
        Row row = new Row(LocalDateTime.now().format(MINUTE), request);
        synchronized (this) {
            // The licence counts every request, also those folded into an existing row.
            LicenseManager.getInstance().incrementRequests();
            Row seen = pending.get(row);
            if (seen == null) {
                pending.put(row, row);
            } else {
                seen.cnt++;
            }
        }
    }

    private void writeLoop() {
        while (true) {
            StringUtils.sleep(FLUSH_INTERVAL_MS);
            // Catching here keeps the loop alive after a failed flush. That batch is not written
            // again.
            try {
                flush();
            } catch (RuntimeException e) {
                logger.error("QueryLog.flush, {}.", e.toString());
            }
        }
    }

    private void flush() {
        Map<Row, Row> batch;
        // The swap under the lock keeps logRequest() from waiting on the DB.
        synchronized (this) {
            if (pending.isEmpty()) {
                return;
            }
            batch = pending;
            pending = new LinkedHashMap<>();
        }

        Map<String, int[]> logRows = new LinkedHashMap<>();
        Map<String, int[]> blockRows = new LinkedHashMap<>();
        Set<String> minutes = new TreeSet<>();
        try (Database db = DbPool.getInstance().getTrafficDb()) {
            for (Row r : batch.values()) {
                db.update(INSERT_REQUEST, r.ctime, r.blockFlag, r.reasonId, r.domain, r.cltIp, r.user, r.policy, r.grp,
                        r.category, r.cnt, r.type, r.detail);

                // Key: minute, domain id, user id, client id and first category id, tab-separated.
                // The ids are numbers, so no tab from a name can break the split in insertCounts.
                String key = r.ctime + "\t" + id(db, "domain", r.domain) + "\t" + id(db, "user", r.user) + "\t"
                        + id(db, "clt_ip", r.cltIp) + "\t" + r.firstCatId;
                // Request rows that differ only in verdict, reason, policy, group, type or detail
                // fold into one log row, their cnt summed.
                logRows.computeIfAbsent(key, k -> new int[1])[0] += r.cnt;
                if (r.blockFlag == 1) {
                    blockRows.computeIfAbsent(key, k -> new int[1])[0] += r.cnt;
                }
                // The name is merged on each flush, so log_category follows the lookup's current
                // name for the id.
                if (r.firstCatId > 0) {
                    String name = CategoryNameLookup.getInstance().getNameById(r.firstCatId);
                    db.update("merge into log_category(id, category) key(id) values(?, ?)", r.firstCatId,
                            StringUtils.nullToEmpty(name));
                }
                // Sorted and distinct, so each minute of the batch is counted once, oldest first.
                minutes.add(r.ctime);
            }
            // log and block are written before the periods are counted, because the counts read
            // them.
            insertCounts(db, "log", logRows);
            insertCounts(db, "block", blockRows);
            for (String minute : minutes) {
                countPeriods(db, minute);
            }
        }
        logger.debug("QueryLog.flush, {} request rows written.", batch.size());
    }

    private static void insertCounts(Database db, String table, Map<String, int[]> rows) {
        String sql = "insert into " + table + "(ctime, hh, dd, domain_id, user_id, clt_ip_id, first_catid, cnt) "
                + "values(?, ?, ?, ?, ?, ?, ?, ?)";
        for (Map.Entry<String, int[]> e : rows.entrySet()) {
            String[] k = e.getKey().split("\t");
            String ctime = k[0];
            // ctime is yyyyMMddHHmm: characters 8–9 are the hour, 6–7 the day.
            db.update(sql, ctime, ctime.substring(8, 10), ctime.substring(6, 8), StringUtils.toInt(k[1]),
                    StringUtils.toInt(k[2]), StringUtils.toInt(k[3]), StringUtils.toInt(k[4]), e.getValue()[0]);
        }
    }

    /** The id of name in log_&lt;column&gt;, added when new. */
    private int id(Database db, String column, String name) {
        // The column is part of the key, so the same text in log_domain and log_user keeps
        // separate ids.
        String key = column + "\t" + name;
        // Even a get() changes an access-ordered map, so lookups need the lock too. The lock is
        // released during the DB calls.
        synchronized (ids) {
            Integer id = ids.get(key);
            if (id != null) {
                return id;
            }
        }
        // the column qualified, as "user" alone is taken for the USER function
        String select = "select t.id from log_" + column + " t where t." + column + " = ? order by t.id limit 1";
        int id = db.queryInt(select, name);
        // An id of 0 is taken as not found. The name is then inserted and read back; order by id
        // picks the lowest id if the name occurs twice.
        if (id == 0) {
            db.update("insert into log_" + column + "(" + column + ") values(?)", name);
            id = db.queryInt(select, name);
        }
        synchronized (ids) {
            ids.put(key, id);
        }
        return id;
    }

    /** Counts the minute, its five minutes, hour and day again from request, log and block. */
    private static void countPeriods(Database db, String minute) {
        LocalDateTime t = LocalDateTime.parse(minute, MINUTE);
        // Five-minute bucket: minute 37 → 35 to 39, minute 58 → 55 to 59.
        String from5 = t.withMinute(t.getMinute() / 5 * 5).format(MINUTE);
        String to5 = t.withMinute(t.getMinute() / 5 * 5 + 4).format(MINUTE);
        // Hour is yyyyMMddHH and day is yyyyMMdd, matched below with like "prefix%".
        String hour = minute.substring(0, 10);
        String day = minute.substring(0, 8);

        // Counts request rows, not their cnt, and the blocked ones among them. coalesce gives 0
        // for a minute without rows.
        db.update("merge into request_count_1m(ctime, req_cnt, block_cnt) key(ctime) select ?, count(*), "
                + "coalesce(sum(block_flag), 0) from request where ctime = ?", minute, minute);
        // Each merge recomputes the whole period from the tables, so a later flush in the same
        // period replaces the row rather than adding to it.
        db.update("merge into request_count_5m(ctime, req_sum, req_cnt, block_sum, block_cnt) key(ctime) select ?, "
                + "coalesce(sum(cnt), 0), count(*), (select coalesce(sum(cnt), 0) from block where ctime between ? and ?), "
                + "(select count(*) from block where ctime between ? and ?) from log where ctime between ? and ?",
                from5, from5, to5, from5, to5, from5, to5);
        db.update("merge into request_count_1h(ctime, req_sum, block_sum) key(ctime) select ?, coalesce(sum(cnt), 0), "
                + "(select coalesce(sum(cnt), 0) from block where ctime like ?) from log where ctime like ?",
                hour, hour + "%", hour + "%");
        // The distinct counts are over the ids of the day's log rows.
        db.update("merge into request_count_1d(ctime, req_sum, req_cnt, block_sum, block_cnt, domain_cnt, user_cnt, "
                + "clt_ip_cnt) key(ctime) select ?, coalesce(sum(cnt), 0), count(*), "
                + "(select coalesce(sum(cnt), 0) from block where ctime like ?), (select count(*) from block where ctime like ?), "
                + "count(distinct domain_id), count(distinct user_id), count(distinct clt_ip_id) from log where ctime like ?",
                day, day + "%", day + "%", day + "%");
    }
}
