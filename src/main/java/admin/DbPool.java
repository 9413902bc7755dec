package admin;

import java.io.File;
import java.util.Map;

import nxd.category.BuiltinCategoryList;
import dbutil.lib.Database;

/**
 * Opens the six H2 databases (config, traffic, local, pstcache, cache, jahaslist) in
 * AppPaths.dbFolder. Every call returns a new dbutil.lib.Database that the caller closes; the
 * databases stay open in this process (DB_CLOSE_DELAY=-1), and Main's H2 TCP server serves the
 * same files to the other nodes. On a slave the config database as this node reads it, and the
 * master's jahaslist, are the master's, reached through the master's H2 TCP server.
 */
public class DbPool {

    // table and column names in the code's SQL that are keywords in H2 2
    private static final String URL_OPTIONS = ";NON_KEYWORDS=USER,VALUE;DB_CLOSE_DELAY=-1";
    private static final String DB_USER = "sa";
    private static final String DB_PASSWORD = "";

    private static DbPool instance = null;

    private DbPool() {
    }

    public static synchronized DbPool getInstance() {
        if (instance == null) {
            instance = new DbPool();
        }
        return instance;
    }

    /**
     * The one implementation: opens the named database, this node's own file or, when fromMaster
     * is set on a slave, the master's over H2 TCP. The Database is returned even when the connect
     * failed (connectFailed() tells).
     */
    private static Database open(String name, boolean fromMaster) {
        String url;
        // Only opens from the master read AppConfig, so opening a local database never creates the
        // settings instance.
        AppConfig config = fromMaster ? AppConfig.getInstance() : null;
        if (config != null && config.isSlave) {
            // "/./" + name is relative to the base folder of the master's H2 TCP server. The slave
            // uses its own db_tcp_port here, so both nodes need the same value.
            url = "jdbc:h2:tcp://" + config.masterIp + ":" + config.dbTcpPort + "/./" + name;
        } else {
            // An absolute path keeps the URL independent of the current folder; H2 adds the .mv.db
            // suffix itself.
            url = "jdbc:h2:" + new File(AppPaths.dbFolder, name).getAbsolutePath();
        }
        Database db = new Database();
        // A failed connect is not thrown; it leaves the returned Database without a connection.
        db.connectH2(url + URL_OPTIONS, DB_USER, DB_PASSWORD);
        return db;
    }

    /**
     * This node's own database by name; null when it can't be opened (e.g. the server holds it).
     */
    public static Database get(String name) {
        Database db = open(name, false);
        // get() is the only method that turns a failed connect into null. The instance methods
        // below return the Database as it is.
        if (db.connection == null) {
            return null;
        }
        return db;
    }

    public static Database connect(String name) {
        return get(name);
    }

    // config, as this node reads it (the master's on a slave)

    public Database getConfigDb() {
        // Every alias below opens a new connection, which its caller must close.
        return open("config", true);
    }

    public Database getDbConfig() {
        return getConfigDb();
    }

    public Database config() {
        return getConfigDb();
    }

    public Database getDb() {
        return getConfigDb();
    }

    public Database getMainDb() {
        return getConfigDb();
    }

    public Database getDatabase() {
        return getConfigDb();
    }

    public Database getConnection() {
        return getConfigDb();
    }

    public Database borrow() {
        return getConfigDb();
    }

    // local: this node's copy of the login settings and the admin password

    public Database local() {
        // Always this node's own file, even on a slave.
        return open("local", false);
    }

    // traffic

    public Database getTrafficDb() {
        return open("traffic", false);
    }

    public Database traffic() {
        return getTrafficDb();
    }

    public Database getLogDb() {
        return getTrafficDb();
    }

    public Database getReadConnection() {
        return getTrafficDb();
    }

    // jahaslist, this node's own

    public Database getBlacklistDb() {
        return open("jahaslist", false);
    }

    public Database blacklist() {
        return getBlacklistDb();
    }

    public Database getJahasDb() {
        return getBlacklistDb();
    }

    public Database jahaslistLocal() {
        return getBlacklistDb();
    }

    // jahaslist, the master's on a slave

    public Database jahaslistMaster() {
        // On a master, or on a node not in a cluster, this opens the same file as
        // getBlacklistDb().
        return open("jahaslist", true);
    }

    // SQL texts; callers append " and <criteria>"

    public static String getRequestSelectSql() {
        // "where 1 = 1" lets callers always append " and ..." without checking whether theirs is
        // the first condition.
        return "select * from request where 1 = 1";
    }

    public static String getRequestCountSql() {
        return "select count(*) from request where 1 = 1";
    }

    public static String getBlockSelectSql() {
        return "select * from request where block_flag = 1";
    }

    public static String getBlockCountSql() {
        return "select count(*) from request where block_flag = 1";
    }

    public static String getViolationQuery() {
        return getBlockSelectSql();
    }

    public static String getSignalSelectSql() {
        return "select * from signal where 1 = 1";
    }

    public static String getSignalCountSql() {
        return "select count(*) from signal where 1 = 1";
    }

    public static String netflowSelectSql() {
        return "select * from netflow where 1 = 1";
    }

    public static String netflowCountSql() {
        return "select count(*) from netflow where 1 = 1";
    }

    /**
     * classifier_ruleset rows with the name of their built-in category. Usable as a subquery (no
     * order by or limit).
     */
    public static String getRulesetSelectSql() {
        Map<Integer, String> names = BuiltinCategoryList.getAll();
        // With no built-in names, every row's category_name is '', and the column alias stays in
        // place.
        String name = "''";
        if (!names.isEmpty()) {
            // For {1=Ads, 2=Kid's} this gives "case category_id when 1 then 'Ads' when 2 then
            // 'Kid''s' else '' end". The keys are Integers, so they go in unquoted, and a quote in
            // a name is doubled.
            StringBuilder sb = new StringBuilder("case category_id");
            for (Map.Entry<Integer, String> e : names.entrySet()) {
                sb.append(" when ").append(e.getKey()).append(" then '")
                        .append(e.getValue().replace("'", "''")).append("'");
            }
            name = sb.append(" else '' end").toString();
        }
        return "select id, target, keyword, points, hits, category_id, " + name
                + " category_name from classifier_ruleset";
    }
}
