/*
 * Builds and upgrades the schemas of the H2 databases that DbPool opens from AppPaths.dbFolder.
 * Each database is described by a static array of string arrays, table name first and column
 * definitions after. create() turns each entry into a create-if-not-exists statement, then inserts
 * a defaults row into each listed settings table that is still empty, and for config also seeds
 * the Default policy. updateConfigDb walks the config tables again with add-column-if-not-exists,
 * so an older file gains the new columns, then raises config.version. Each public method opens its
 * database through DbPool.get, logs any failure to the Logger it is given, and returns false
 * instead of throwing.
 */
package admin;

import java.util.Arrays;

import dbutil.lib.Database;

import org.slf4j.Logger;

/**
 * Creates the six H2 databases in AppPaths.dbFolder with every table and column the code's SQL
 * uses, and gives each single-row settings table its row of defaults. Flags read with str2bool
 * are 'TRUE'/'FALSE' text; columns read with getBoolean are booleans. Safe to run on every start.
 */
public class DbSchema {

    /**
     * Shared id column of the many-row tables: H2 numbers new rows itself, so inserts leave id out
     * and each row gets the next integer.
     */
    private static final String ID = "id int auto_increment primary key";
    /**
     * Shared creation-time column: H2 fills it at insert with the current time as 14-digit text,
     * e.g. 20240131235959 for 23:59:59 on 31 Jan 2024. Fixed-width text of this form sorts in time
     * order, which is why it can serve as a plain varchar.
     */
    private static final String CTIME = "ctime varchar default formatdatetime(now(), 'yyyyMMddHHmmss')";

    // Each entry: table name, then its column definitions.
    private static final String[][] CONFIG_TABLES = {
        { "config", "block_redi_ip varchar", "silent_block varchar default 'FALSE'",
            "rf_block_redi_ip varchar default ''", "ipv6_block_redi_ip varchar default ''",
            "enable_login varchar default 'FALSE'", "disable_login_redirection varchar default 'FALSE'",
            "login_domain varchar default 'login.home.arpa'", "logout_domain varchar default 'logout.home.arpa'",
            "login_session_ttl int default 0", "syslog_host varchar default ''", "syslog_port int default 514",
            "export_blocked_only varchar default 'FALSE'", "from_each_node varchar default 'FALSE'",
            "syslog_json varchar default 'FALSE'", "remote_logging varchar default 'FALSE'",
            "file_export varchar default 'FALSE'", "netflow_ip varchar default ''", "netflow_port int default 2055",
            "use_netflow varchar default 'FALSE'", "admin_domain varchar default 'admin.home.arpa'",
            "bypass_ms_update varchar default 'FALSE'", "log_retention_days int default 30",
            "ssl_only varchar default 'FALSE'", "auto_backup_days int default 0",
            "agent_policy_update_period int default 0", "a_query_only varchar default 'FALSE'",
            "disable_version_check varchar default 'FALSE'", "web_login_limit int default 0",
            "start_time int default 0", "install_time varchar default formatdatetime(now(), 'yyyyMMddHHmmss')",
            "system_id varchar", "version int default 4732", "kill_flag varchar default 'FALSE'" },
        // admin_pw is the SHA-1 hex of the default password "admin"
        { "admin", "name varchar default 'admin'",
            "admin_pw varchar default 'd033e22ae348aeb5660fc2140aec35850c4da997'", "client_pw varchar default ''" },
        { "vxlogon", "logon_domain varchar default 'vxlogon.home.arpa'",
            "logoff_domain varchar default 'vxlogoff.home.arpa'", "use_vxlogon boolean default false" },
        { "radius", "radius_acct_port int default 1813", "radius_shared_secret varchar default ''",
            "radius_enable_logout boolean default false", "use_radius boolean default false",
            "radius_local_domain varchar default ''", "radius_grp_id int default 0",
            "radius_add_new boolean default false" },
        { "cxlogon", "cxlogon_grp_id int default 0", "cxlogon_add_new boolean default false" },
        { "dns_setup", "upstream_dns1 varchar default '127.0.0.2'", "upstream_dns2 varchar default ''",
            "upstream_dns3 varchar default ''", "upstream_timeout int default 3",
            "upstream_load_balance varchar default 'FALSE'", "resp_cache_size int default 100000",
            "minimal_responses varchar default 'FALSE'", "use_persistent_cache varchar default 'FALSE'",
            "use_negative_cache varchar default 'FALSE'", "min_cache_ttl int default 60",
            "block_cache_ttl int default 60", "local_dns varchar default ''", "local_domain varchar default ''",
            "local_timeout int default 3", "local_load_balance varchar default 'FALSE'",
            "use_local_dns varchar default 'FALSE'", "dynamic_dns_domain varchar default ''",
            "dynamic_dns_ttl int default 60", "enable_dynamic_dns varchar default 'FALSE'",
            "https_dns_type int default 0", "https_dns_url varchar default ''", "https_dns_timeout int default 5",
            "failsafe_with_udp53 varchar default 'FALSE'", "use_https_dns varchar default 'FALSE'",
            "drop_attack_request_by_domain varchar default 'FALSE'",
            "drop_attack_request_by_ip varchar default 'FALSE'",
            "drop_hostname_without_domain varchar default 'FALSE'",
            "drop_ptr_for_private_ip varchar default 'FALSE'", "allow_ptr_for_server_ip varchar default 'FALSE'",
            "allowed_request_type varchar default ''", "blocked_request_type varchar default ''" },
        { "common_bypass", "bypass_auth varchar default 'FALSE'", "bypass_filter varchar default 'FALSE'",
            "domain varchar" },
        { "allowed_ip", "dns_allowed varchar default ''", "dns_blocked varchar default ''",
            "login_allowed varchar default ''", "bypass_all varchar default ''" },
        { "access_control", "dns_allowed varchar default ''", "dns_blocked varchar default ''",
            "bypass_all varchar default ''" },
        { "policy_proxy", "enable_proxy varchar default 'FALSE'", "block_https varchar default 'FALSE'",
            "block_ip_host varchar default 'FALSE'", "block_other_browser varchar default 'FALSE'",
            "blocked_keyword varchar default ''", "ie_proxy_bypass varchar default ''", "cache_ttl int default 60" },
        { "policy_cxblock", "enable_filter varchar default 'FALSE'", "blocked_keyword varchar",
            "cache_ttl int default 60" },
        { "policy_nxproxy", "enable_filter varchar default 'FALSE'", "local_dns varchar default ''",
            "local_domain varchar default ''", "auto_switch_domain varchar",
            "use_auto_switch varchar default 'FALSE'", "enable_android varchar default 'FALSE'",
            "bypassed_packages varchar" },
        { "policy_nxrelay", "enable_filter varchar default 'FALSE'" },
        { "policy_globlist", "ad_remove varchar default 'FALSE'", "block_ads varchar default 'FALSE'",
            "block_phimal varchar default 'FALSE'", "block_porn varchar default 'FALSE'" },
        { "block_page", "block_page varchar", "login_page varchar", "welcome_page varchar", "password_page varchar" },
        { "mobile_config", "template varchar" },
        { "license", "conn_err_cnt int default 0" },
        { "alert", "admin_email varchar default ''", "admin_cc varchar default ''",
            "smtp_host varchar default '127.0.0.1'", "smtp_port int default 25", "smtp_enc_type int default 0",
            "smtp_user varchar default ''", "smtp_passwd varchar default ''", "period int default 60",
            "system_only varchar default 'FALSE'", "recv_alert_admin_block varchar default 'FALSE'",
            "recv_alert_category_block varchar default 'FALSE'", "recv_alert_unclassified varchar default 'FALSE'",
            "recv_alert_cname_cloaking varchar default 'FALSE'", "recv_alert_screen_time varchar default 'FALSE'",
            "recv_alert_data_cap varchar default 'FALSE'", "recv_alert_block_time varchar default 'FALSE'",
            "recv_alert_system_block varchar default 'FALSE'", "recv_alert_other_reasons varchar default 'FALSE'",
            "alert_category varchar default ''" },
        { "classifier_setup", "dns_test_timeout int default 3", "http_conn_timeout int default 5",
            "http_read_timeout int default 10", "classified_retention_days int default 30",
            "disable_domain_pattern_dic varchar default 'FALSE'", "disable_classification varchar default 'FALSE'",
            "repository_url varchar default ''", "enable_auto_update varchar default 'FALSE'",
            "keep_html_text varchar default 'FALSE'", "disable_default_repository varchar default 'FALSE'",
            "disable_cloud_classifier varchar default 'FALSE'",
            "random_domain_attack_detect varchar default 'FALSE'", "mod_cnt int default 0" },
        { "dhcp_setup", "listen_ip varchar default ''", "start_ip varchar default ''", "end_ip varchar default ''",
            "subnet_mask varchar default ''", "gateway_ip varchar default ''", "dns_ip varchar default ''",
            "default_domain varchar default ''", "lease_seconds int default 86400", "tftp_server varchar default ''",
            "boot_file varchar default ''", "ntp_ip varchar default ''", "wpad_url varchar default ''",
            "max_pool_size int default 0", "run_dhcp int default 0", "update_timestamp int default 0" },
        // tables of many rows
        { "update_time", "tname varchar primary key", "mtime varchar" },
        { "user", ID, "name varchar", "passwd varchar", "description varchar default ''", "token varchar",
            "exp_date varchar default ''", "policy_id int default 1", "ft_policy_id int default 0",
            "ldap_id int default 0", "ldap_dn varchar", CTIME, "mass_flag boolean default false",
            "pwchg_cnt int default 0" },
        { "user_ip", ID, "user_id int", "start_ip varchar", "end_ip varchar" },
        { "user_mac", ID, "user_id int", "mac varchar" },
        { "user_grp", "user_id int", "grp_id int", "ldap_id int default 0" },
        { "grp", ID, "name varchar", "description varchar default ''", "policy_id int default 1",
            "ft_policy_id int default 0", "ldap_id int default 0", "ft_stime varchar default ''",
            "ft_etime varchar default ''", CTIME },
        { "grp_grp", "child_id int", "parent_id int", "ldap_id int default 0" },
        { "policy", ID, "name varchar", "description varchar default ''", "points int default 0",
            "enable_filter varchar default 'FALSE'", "block_all varchar default 'FALSE'",
            "block_unclass varchar default 'FALSE'", "log_only varchar default 'FALSE'", "quota int default 0",
            "quota_all varchar default 'FALSE'", "max_domain_len int default 0",
            "block_covert_chan varchar default 'FALSE'", "block_mailer_worm varchar default 'FALSE'",
            "block_dns_rebinding varchar default 'FALSE'", "block_cname_cloaking varchar default 'FALSE'",
            "a_record_only varchar default 'FALSE'", "bwdt_limit bigint default 0",
            "ad_remove varchar default 'FALSE'", "disable_application_control varchar default 'FALSE'",
            "disable_proxy varchar default 'FALSE'", "safe_mode int default 0",
            "safe_mode_without_youtube varchar default 'FALSE'", "bt_stime varchar default ''",
            "bt_etime varchar default ''", "block_category varchar default ''", "quota_category varchar default ''",
            "system_flag varchar default 'FALSE'" },
        { "whitelist", ID, "domain varchar", "description varchar default ''", "bypass_auth varchar default 'FALSE'",
            "bypass_filter varchar default 'FALSE'", "bypass_log varchar default 'FALSE'",
            "admin_block varchar default 'FALSE'", "drop_packet varchar default 'FALSE'",
            "system_flag varchar default 'FALSE'" },
        { "wh_policy", "wh_id int", "policy_id int" },
        { "whitelist_kw", ID, "keyword varchar", "description varchar default ''",
            "bypass_auth varchar default 'FALSE'", "bypass_filter varchar default 'FALSE'",
            "bypass_log varchar default 'FALSE'", "admin_block varchar default 'FALSE'",
            "drop_packet varchar default 'FALSE'" },
        { "whkw_policy", "whkw_id int", "policy_id int" },
        { "whitelist_temp", ID, "domain varchar", "description varchar default ''", "uname varchar",
            "type int default 0", "ctime int", "ttl int" },
        { "zone_file", ID, "domain varchar", "zone varchar", "description varchar default ''",
            "bypass_auth varchar default 'FALSE'", "bypass_filter varchar default 'FALSE'",
            "bypass_log varchar default 'FALSE'" },
        { "zone_transfer", ID, "domain varchar", "ip varchar" },
        { "conditional_forwarder", ID, "domain varchar", "ip varchar" },
        { "redirection", ID, "src varchar", "dst varchar" },
        { "free_time", ID, "stime varchar", "etime varchar", "wday varchar", "description varchar default ''" },
        { "ldap", ID, "host varchar", "admin varchar", "passwd varchar", "basedn varchar", "domain varchar",
            "period int default 0", "follow_referral varchar default 'FALSE'", "ldap_type int",
            "exclude_keyword varchar default ''", "exclude_empty_group varchar default 'FALSE'",
            "dns_ip varchar default ''", "dns_timeout int default 3", "dns_load_balance varchar default 'FALSE'",
            "use_ssl varchar default 'FALSE'", "port int default 389", "ssl_certificate_cn varchar default ''",
            "user_filter varchar default ''", "grp_filter varchar default ''", "az_client_id varchar default ''",
            "az_client_secret varchar default ''", "az_tenant_id varchar default ''" },
        { "login_request", ID, CTIME, "uname varchar", "clt_ip varchar", "osname varchar" },
        { "sub_admin", ID, "name varchar", "passwd varchar", "description varchar default ''",
            "perm_dns boolean default false", "perm_dhcp boolean default false", "perm_user boolean default false",
            "perm_policy boolean default false", "perm_category boolean default false",
            "perm_classifier boolean default false", "perm_whitelist boolean default false",
            "perm_logging boolean default false", "perm_report boolean default false",
            "perm_dashboard boolean default false", "perm_system boolean default false" },
        { "category_custom", "id int generated by default as identity(start with 100) primary key", "name varchar" },
        { "category_domain", ID, "domain varchar", "category_id int" },
        { "classifier_ruleset", ID, "target varchar", "keyword varchar", "points int default 0",
            "hits int default 0", "category_id int" },
        { "dhcp_allowed_mac", ID, "mac varchar", "description varchar default ''" },
        { "dhcp_denied_mac", ID, "mac varchar", "description varchar default ''" },
        { "dhcp_reserved_ip", ID, "ip varchar", "mac varchar", "description varchar default ''" },
        { "dhcp_ip_pool", ID, "ip varchar", "ip_numeric bigint", "mac varchar", "hostname varchar",
            "lease_timestamp int", "expire_timestamp int" },
        { "ip_session", "ip varchar", "uname varchar" },
        { "cluster_monitor", ID, "node_ip varchar", "atime varchar", "req_cnt int default 0",
            "block_cnt int default 0", "user_cnt int default 0", "clt_ip_cnt int default 0" },
        { "dynamic_domain", ID, "domain varchar", "ip varchar", "mtime varchar" },
        { "admin_activity", ID, CTIME, "uname varchar", "clt_ip varchar", "upage varchar", "action varchar",
            "type int default 0" },
        { "license_history", "ctime varchar primary key", "req_cnt bigint default 0" },
        { "recat", ID, CTIME, "domain varchar", "category_id int", "category_name varchar", "blacklist_type int",
            "score int default 0" },
    };

    // the single-row settings tables of the config DB
    private static final String[] CONFIG_ROWS = { "config", "admin", "vxlogon", "radius", "cxlogon", "dns_setup",
            "common_bypass", "allowed_ip", "access_control", "policy_proxy", "policy_cxblock", "policy_nxproxy",
            "policy_nxrelay", "policy_globlist", "block_page", "mobile_config", "license", "alert", "classifier_setup",
            "dhcp_setup" };

    /**
     * Tables of the traffic database, read through DbPool's request, signal and netflow SQL.
     * Columns named user and tables named user work because DbPool opens every database with
     * NON_KEYWORDS=USER,VALUE. No table here is seeded with a row.
     */
    private static final String[][] TRAFFIC_TABLES = {
        { "request", ID, "ctime varchar", "block_flag int default 0", "reason_id int default 0", "domain varchar",
            "clt_ip varchar", "user varchar", "policy varchar", "grp varchar", "category varchar",
            "cnt int default 1", "type int default 0", "detail varchar" },
        { "signal", ID, "ctime varchar", "user varchar", "clt_ip varchar", "domain varchar" },
        { "netflow", ID, "ctime varchar", "clt_ip varchar", "user varchar", "src_ip bigint", "dst_ip bigint",
            "src_port int", "dst_port int", "size bigint", "protocol int" },
        { "log", "ctime varchar", "user_id int", "domain_id int", "clt_ip_id int", "first_catid int",
            "cnt int default 0", "hh varchar", "dd varchar" },
        { "block", "ctime varchar", "user_id int", "domain_id int", "clt_ip_id int", "first_catid int",
            "cnt int default 0", "hh varchar", "dd varchar" },
        { "log_user", ID, "user varchar" },
        { "log_domain", ID, "domain varchar" },
        { "log_category", ID, "category varchar" },
        { "log_clt_ip", ID, "clt_ip varchar" },
        { "request_count_1d", "ctime varchar primary key", "req_sum int default 0", "req_cnt int default 0",
            "block_sum int default 0", "block_cnt int default 0", "domain_cnt int default 0",
            "user_cnt int default 0", "clt_ip_cnt int default 0" },
        { "request_count_1h", "ctime varchar primary key", "req_sum int default 0", "block_sum int default 0" },
        { "request_count_5m", "ctime varchar primary key", "req_sum int default 0", "req_cnt int default 0",
            "block_sum int default 0", "block_cnt int default 0" },
        { "request_count_1m", "ctime varchar primary key", "req_cnt int default 0", "block_cnt int default 0" },
        { "report_cache", "ctime varchar", "kw varchar", "req_sum int", "req_cnt int", "block_sum int",
            "block_cnt int", "domain_cnt int", "user_cnt int", "clt_ip_cnt int", "chart1 varchar", "chart2 varchar" },
        { "dhcp", ID, "ctime varchar", "type int", "mac varchar", "src_ip varchar", "hostname varchar",
            "lease_ip varchar", "cnt int default 1" },
    };

    // this node's copy of the login settings and the admin password (ConfigLoader.copyConfig/copyAdminPw)
    private static final String[][] LOCAL_TABLES = {
        { "config", "enable_login varchar default 'FALSE'", "login_domain varchar default 'login.home.arpa'",
            "logout_domain varchar default 'logout.home.arpa'",
            "disable_login_redirection varchar default 'FALSE'" },
        { "admin", "name varchar default 'admin'",
            "admin_pw varchar default 'd033e22ae348aeb5660fc2140aec35850c4da997'" },
    };

    /**
     * Tables of the jahaslist database. domain_jahas.domain is unique, so a second insert of the
     * same domain fails rather than adding a row. Only classified_stats gets a defaults row
     * (createBuiltinListDb).
     */
    private static final String[][] JAHASLIST_TABLES = {
        { "domain_jahas", ID, "domain varchar unique", "category varchar" },
        { "cluster_sync", ID, CTIME, "domain varchar", "category_id int", "action int" },
        { "blocklist_cache", "blocklist_id int", "domain varchar", "category_id int",
            "merge_flag boolean default false" },
        { "domain_classified", ID, CTIME, "domain varchar", "last_url varchar", "charset varchar", "title varchar",
            "description varchar", "keywords varchar", "body_text varchar", "reason varchar",
            "category_id int default 0", "category_name varchar default ''", "err_flag varchar default 'FALSE'" },
        { "classified_stats", CTIME, "total_count int default 0", "classified_count int default 0",
            "unclassified_count int default 0", "error_count int default 0" },
        { "domain_excluded", ID, CTIME, "domain varchar", "reason varchar" },
    };

    // the DNS cache's answers kept over a restart (DnsCacheManager, use_persistent_cache); expiry in epoch ms
    private static final String[][] PSTCACHE_TABLES = {
        { "dns_cache", "name varchar", "type int", "answer varbinary", "expiry bigint", "primary key(name, type)" },
    };

    /**
     * Empty list for the cache database: create() still opens it, which makes H2 create its file,
     * but runs no create-table statement.
     */
    private static final String[][] NO_TABLES = {};

    /**
     * Builds the config database: the fixed tables, the category table, the single-row settings
     * rows and the Default policy. Returns false if the file could not be opened or any statement
     * failed.
     */
    public static boolean createConfigDb(Logger log) {
        // the category names of a database category source (types 3 and below)
        String[][] tables = Arrays.copyOf(CONFIG_TABLES, CONFIG_TABLES.length + 1);
        // Arrays.copyOf made room for exactly one more entry at index CONFIG_TABLES.length, so the
        // static array itself is never changed. The table name comes from AppConfig.categoryTable
        // at call time ("category" unless changed), and its id is a plain primary key, so callers
        // supply the ids.
        tables[CONFIG_TABLES.length] = new String[] { AppConfig.getInstance().categoryTable, "id int primary key",
                "name varchar", "description varchar default ''" };
        // CONFIG_ROWS names the twenty tables that get one row of defaults, e.g. config with
        // silent_block 'FALSE' and syslog_port 514.
        return create("config", tables, CONFIG_ROWS, log);
    }

    /**
     * The traffic database holds only many-row log and count tables, so nothing is seeded.
     */
    public static boolean createTrafficDb(Logger log) {
        // An empty array makes the row-seeding loop in create() do nothing.
        return create("traffic", TRAFFIC_TABLES, new String[0], log);
    }

    /**
     * The local database mirrors the login settings and admin password, so both of its tables get
     * one defaults row for ConfigLoader to overwrite.
     */
    public static boolean createLocalDb(Logger log) {
        // Both names also appear in LOCAL_TABLES, so the seeded rows go into tables created in the
        // same call.
        return create("local", LOCAL_TABLES, new String[] { "config", "admin" }, log);
    }

    /**
     * Creates the persistent DNS cache table; rows are keyed by name and type together, so one
     * name can hold one answer per record type.
     */
    public static boolean createPstcacheDb(Logger log) {
        // No seeding: the cache starts empty and fills as answers are stored.
        return create("pstcache", PSTCACHE_TABLES, new String[0], log);
    }

    /**
     * Only makes sure the cache database file exists; it has no tables of its own here.
     */
    public static boolean createCacheDb(Logger log) {
        // NO_TABLES and an empty row list mean create() only opens the database and returns true.
        return create("cache", NO_TABLES, new String[0], log);
    }

    /**
     * Creates the local jahaslist database of domain categories and classifier results.
     */
    public static boolean createBuiltinListDb(Logger log) {
        // classified_stats is seeded with one row of zero counts and the current ctime, so later
        // updates have a row to change.
        return create("jahaslist", JAHASLIST_TABLES, new String[] { "classified_stats" }, log);
    }

    /**
     * Adds the columns an older config DB lacks (with their defaults) and brings config.version
     * to 4732.
     */
    public static boolean updateConfigDb(Logger log) {
        // Holds the statement being run, so the catch block can log which one failed; starts empty
        // for failures before any statement.
        String sql = "";
        // DbPool.get returns null when the file can't be opened. Try-with-resources skips close()
        // for a null resource, so the early return below needs no extra check.
        try (Database db = DbPool.get("config")) {
            // Without a connection nothing can be upgraded; the caller sees false and the reason
            // is logged.
            if (db == null) {
                log.error("DbSchema.updateConfigDb, Couldn't open config DB!");
                return false;
            }
            // Only the fixed CONFIG_TABLES are walked; the category table added in createConfigDb
            // is not part of this loop.
            for (String[] table : CONFIG_TABLES) {
                // Starts at 1 because index 0 is the table name; every later element is one column
                // definition.
                for (int i = 1; i < table.length; i++) {
                    // E.g. "alter table radius add column if not exists radius_acct_port int
                    // default 1813". A column that already exists is left with its current type
                    // and default; a new one is filled with its default in the existing rows.
                    sql = "alter table " + table[0] + " add column if not exists " + table[i];
                    // Every statement must succeed; the first failure jumps to the catch with sql
                    // still naming it.
                    db.updateOrFail(sql);
                }
            }
            // Raises only rows below 4732 or without a version, so a higher version is kept. New
            // rows already get 4732 from the column default.
            sql = "update config set version = 4732 where version is null or version < 4732";
            db.updateOrFail(sql);
            return true;
        } catch (Exception ex) {
            // Logs the exception and the statement in sql, e.g. the alter that failed.
            log.error("DbSchema.updateConfigDb, {} - {}", ex.toString(), sql);
            return false;
        }
    }

    /**
     * Shared worker of the create methods. Order matters: tables first, so the count and insert
     * statements find them, then settings rows, then the config-only Default policy. Returns true
     * only when every step ran.
     */
    private static boolean create(String name, String[][] tables, String[] rowTables, Logger log) {
        // Records each create or insert statement before it runs, for the error log; the count
        // queries are not stored in it.
        String sql = "";
        // Opens the named file through DbPool, which creates it if missing; the Database is closed
        // when the block ends, also on error.
        try (Database db = DbPool.get(name)) {
            if (db == null) {
                // A null from DbPool means this process could not connect to the file, so no table
                // is created and false is returned.
                log.error("DbSchema.create, Couldn't open {} DB!", name);
                return false;
            }
            // Runs once per table entry, in array order; NO_TABLES makes the loop run zero times.
            for (String[] table : tables) {
                // E.g. the entry user_mac, ID, "user_id int", "mac varchar" becomes "create table
                // if not exists user_mac(id int auto_increment primary key, user_id int, mac
                // varchar)". An existing table is left untouched, even if its columns differ;
                // updateConfigDb adds missing columns.
                sql = "create table if not exists " + table[0] + "("
                        + String.join(", ", Arrays.copyOfRange(table, 1, table.length)) + ")";
                // Stops at the first statement that fails; the catch logs it and later tables are
                // not created.
                db.updateOrFail(sql);
            }
            // Each name listed here must be a table created above, or the count query fails.
            for (String table : rowTables) {
                // Seeds only an empty table, so repeated runs never add a second row; a table that
                // already holds rows keeps them as they are.
                if (db.queryInt("select count(*) from " + table) == 0) {
                    // default values fills every column from its declared default; columns without
                    // one, e.g. config.block_redi_ip or config.system_id, are null.
                    sql = "insert into " + table + " default values";
                    // E.g. config gets install_time set to the current time text and version 4732
                    // from their defaults.
                    db.updateOrFail(sql);
                }
            }
            // the system policy that users and groups fall back to (PolicyDao moves them to id 1)
            if (name.equals("config") && db.queryInt("select count(*) from policy") == 0) {
                // On a new policy table this row gets the first id, which is the value
                // user.policy_id and grp.policy_id default to. enable_filter and system_flag are
                // the 'TRUE' text that str2bool reads.
                sql = "insert into policy(name, description, enable_filter, system_flag)"
                        + " values('Default', 'Default policy', 'TRUE', 'TRUE')";
                // Runs only when policy is empty, so a Default policy renamed or edited by the
                // admin is not recreated while any policy exists.
                db.updateOrFail(sql);
            }
            // Reached only when every create, count and insert ran without an exception.
            return true;
        } catch (Exception ex) {
            // Logs the database name, the exception and the statement in sql; the exception does
            // not reach the caller.
            log.error("DbSchema.create, {} DB, {} - {}", name, ex.toString(), sql);
            // A false result tells the caller this database's schema may be incomplete.
            return false;
        }
    }
}
