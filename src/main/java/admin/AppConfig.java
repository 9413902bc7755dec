package admin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * The server's settings. The settings file (AppPaths.configFile) and the cluster file
 * (AppPaths.clusterConfigFile) are read when the instance is made and on reload(); a missing
 * file or key gives the default. The fields under "config DB" are filled by ConfigLoader once the
 * databases are up. Needs neither a database nor log4j, so the admin client can use it.
 */
public class AppConfig {

    /**
     * Made on the first getInstance call, and the constructor reads both files, so that first call
     * does file I/O.
     */
    private static AppConfig instance = null;

    // settings file
    /** Category source: 3 Zvelo, 4 default list, 5 built-in list, 8 globlist. */
    public int blacklistType;
    /** Address every listener binds to; "0.0.0.0" means all. */
    public String listenIp;
    public int dnsPort;
    public boolean useTls;
    public int tlsPort;
    public boolean runTomcat;
    public int httpPort;
    public int httpsPort;
    /** Port of the local admin listener that NxAdmin talks to. */
    public int port;
    /** Port of the listener the admin console's login and session calls go to. */
    public int loginPort;
    /** TCP port a master listens on for its slaves. */
    public int nodePort;
    /** UDP port of the cluster pings. */
    public int udpPort;
    /** Port of the H2 TCP server. */
    public int dbTcpPort;
    /** Base of the vendor service URLs (admin.Urls). */
    public String vendorUrl;
    public String netOption;
    public int requestQueueSize;
    /** Queue length above which some queries are dropped. */
    public int maxQueueSize;
    public int handlerCount;
    public boolean useDoubleCheck;
    public boolean dumpEnabled;
    public int policyMode;
    public boolean strictCategory;
    public boolean bandwidthEnabled;
    public String dohDomain;
    public String logoutSuffix;
    public String tokenDomain;
    public String remoteNameKey;
    public boolean masterDownRedirectOff;
    public boolean logDisabled;
    public boolean probeDisabled;
    public boolean skipLoginNotify;
    public boolean demoMode;
    public boolean filterAvailable;
    public boolean sbEnabled;
    public int sdType;
    public String sdPrimary;
    public String sdSecondary;
    /** LDAP page size. */
    public int pageSize;
    public boolean forceRecat;
    public String nodeName;

    private String dnsName;
    private String dumpDomain;
    private String keystoreFile;
    private String keystorePass;
    private String ciphers;

    // cluster file
    public boolean isMaster;
    public boolean isSlave;
    /** isMaster || isSlave. */
    public boolean clusterMode;
    public String masterIp;
    public String[] slaveNodes;

    /** Table of the categories of a database category source (types 3 and below). */
    public String categoryTable = "category";

    // not set by the program
    public String firstSerial = "";
    public String licenseCode = "";
    public boolean dhcpServer = false;

    // config DB (ConfigLoader)
    public String vxLogonDomain = "";
    public String vxLogoffDomain = "";
    public boolean useVxLogon = false;
    public int radiusAcctPort = 0;
    public String radiusSharedSecret = "";
    public boolean radiusEnableLogout = false;
    public boolean useRadius = false;
    public String radiusLocalDomain = "";
    public int radiusGrpId = 0;
    public boolean radiusAddNew = false;
    public String[] radiusLocalDomains = new String[0];
    public int cxlogonGrpId = 0;
    public boolean cxlogonAddNew = false;
    public String blockRediIp = "";
    public boolean silentBlock = false;
    public String loginDomain = "";
    public String logoutDomain = "";
    public boolean enableLogin = false;
    public boolean disableLoginRedirection = false;
    public int loginSessionTtl = 0;
    public String syslogHost = "";
    public int syslogPort = 0;
    public boolean exportBlockedOnly = false;
    public boolean fromEachNode = false;
    public boolean syslogJson = false;
    public boolean remoteLogging = false;
    public boolean fileExport = false;
    public String netflowIp = "";
    public int netflowPort = 0;
    public boolean useNetflow = false;
    public int autoBackupDays = 0;
    public String adminDomain = "";
    public int logRetentionDays = 0;
    public boolean aQueryOnly = false;
    public boolean disableVersionCheck = false;
    public String installTime = "";
    public String systemId = "";
    public int webLoginLimit = 0;
    public String adminPw = "";
    public String clientPw = "";
    public String freeTimeSummary = "";

    private AppConfig() {
        reload();
    }

    /**
     * The lock keeps two first callers from each building an instance and reading the files twice,
     * with one of the copies lost.
     */
    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    public static AppConfig get() {
        return getInstance();
    }

    /**
     * Reads the settings file and the cluster file again. The config DB fields keep their values.
     */
    public synchronized void reload() {
        // A missing or unreadable file gives an empty Properties, so every key below falls back to
        // the default shown beside it.
        Properties p = load(AppPaths.configFile);
        blacklistType = toInt(p, "blacklist_type", 5);
        listenIp = toStr(p, "listen_ip", "0.0.0.0");
        dnsPort = toInt(p, "dns_port", 53);
        useTls = toBool(p, "use_tls", false);
        tlsPort = toInt(p, "tls_port", 853);
        runTomcat = toBool(p, "run_tomcat", true);
        httpPort = toInt(p, "http_port", 80);
        httpsPort = toInt(p, "https_port", 443);
        keystoreFile = toStr(p, "keystore_file", "conf/keystore.jks");
        keystorePass = toStr(p, "keystore_pass", "changeit");
        ciphers = toStr(p, "ciphers", "HIGH:!aNULL:!eNULL:!EXPORT:!DES:!RC4:!MD5:!kRSA");
        // The file key is admin_port, not port; the field keeps the shorter name.
        port = toInt(p, "admin_port", 19002);
        loginPort = toInt(p, "login_port", 19003);
        nodePort = toInt(p, "node_port", 19004);
        udpPort = toInt(p, "udp_port", 19005);
        dbTcpPort = toInt(p, "db_tcp_port", 9092);
        vendorUrl = StringUtils.removeEnd(toStr(p, "vendor_url", "http://127.0.0.1:8081"), "/");
        dnsName = toStr(p, "dns_name", "check.vendor.example");
        netOption = toStr(p, "net_option", "");
        requestQueueSize = toInt(p, "request_queue_size", 10000);
        maxQueueSize = toInt(p, "max_queue_size", 5000);
        handlerCount = toInt(p, "handler_count", 8);
        useDoubleCheck = toBool(p, "use_double_check", false);
        dumpEnabled = toBool(p, "dump_enabled", false);
        dumpDomain = toStr(p, "dump_domain", "");
        policyMode = toInt(p, "policy_mode", 0);
        strictCategory = toBool(p, "strict_category", false);
        bandwidthEnabled = toBool(p, "bandwidth_enabled", false);
        dohDomain = toStr(p, "doh_domain", "");
        logoutSuffix = toStr(p, "logout_suffix", "");
        tokenDomain = toStr(p, "token_domain", "");
        remoteNameKey = toStr(p, "remote_name_key", "");
        masterDownRedirectOff = toBool(p, "master_down_redirect_off", false);
        logDisabled = toBool(p, "log_disabled", false);
        probeDisabled = toBool(p, "probe_disabled", false);
        skipLoginNotify = toBool(p, "skip_login_notify", false);
        demoMode = toBool(p, "demo_mode", false);
        filterAvailable = toBool(p, "filter_available", true);
        sbEnabled = toBool(p, "sb_enabled", false);
        sdType = toInt(p, "sd_type", 0);
        sdPrimary = toStr(p, "sd_primary", "");
        sdSecondary = toStr(p, "sd_secondary", "");
        // The file key is ldap_page_size.
        pageSize = toInt(p, "ldap_page_size", 1000);
        forceRecat = toBool(p, "force_recat", false);
        nodeName = toStr(p, "node_name", "");
        // An absent or blank node_name takes the local host name, or "localhost" when that lookup
        // throws.
        if (nodeName.isEmpty()) {
            nodeName = hostName();
        }

        Properties c = load(AppPaths.clusterConfigFile);
        // Only 1 (master) and 2 (slave) mean anything. A 0, any other number, or text that is not
        // a number leaves both flags false, so the node runs alone.
        int mode = toInt(c, "cluster_mode", 0);
        isMaster = mode == 1;
        isSlave = mode == 2;
        clusterMode = isMaster || isSlave;
        masterIp = toStr(c, "master_ip", "");
        slaveNodes = StringUtils.split(toStr(c, "slave_ip", ""), ", \t;");
    }

    /**
     * This changes only the value in memory; the next reload() sets it from the file again.
     */
    public void setBlacklistType(int type) {
        blacklistType = type;
    }

    /** The keystore of the HTTPS connector and of DNS over TLS; a relative path is under the home. */
    public String getKeystoreFile() {
        // An absolute keystore_file wins over the home in resolve(). With a home of /opt/x,
        // "conf/keystore.jks" gives "/opt/x/conf/keystore.jks", and normalize() folds any "..".
        return Paths.get(AppPaths.dir).resolve(keystoreFile).normalize().toString();
    }

    public String getKeystorePass() {
        return keystorePass;
    }

    /** Tomcat's docBase: the admin console and the block pages. */
    public String getWebappDir() {
        return AppPaths.dir + "/webapp";
    }

    public String getWebDir() {
        return getWebappDir();
    }

    public String getCiphers() {
        return ciphers;
    }

    /** The name whose A record LicenseChecker looks up. */
    public String getDnsName() {
        return dnsName;
    }

    /**
     * An empty adminDomain matches nothing. Otherwise the names must match whole, ignoring case,
     * and a null domain gives false. The two methods below follow the same rule.
     */
    public boolean isAdminDomain(String domain) {
        return StringUtils.isNotEmpty(adminDomain) && adminDomain.equalsIgnoreCase(domain);
    }

    public boolean isLoginDomain(String domain) {
        return StringUtils.isNotEmpty(loginDomain) && loginDomain.equalsIgnoreCase(domain);
    }

    public boolean isLogoutDomain(String domain) {
        return StringUtils.isNotEmpty(logoutDomain) && logoutDomain.equalsIgnoreCase(domain);
    }

    /** "&lt;user&gt;.&lt;vxLogonDomain&gt;". */
    public boolean isVxLogonDomain(String domain) {
        // The dot is part of the suffix, so "bob.a.b" matches a vxLogonDomain of "a.b", but "a.b"
        // itself and "boba.b" do not.
        return StringUtils.isNotEmpty(vxLogonDomain) && StringUtils.endsWithIgnoreCase(domain, "." + vxLogonDomain);
    }

    /** Whether a query for domain is dumped; every domain when dump_domain is empty. */
    public boolean isDumpDomain(String domain) {
        // With dump_domain "ads.test", both "ads.test" and "x.ads.test" match, but "badads.test"
        // does not. A null domain matches only when dump_domain is empty.
        return dumpDomain.isEmpty() || dumpDomain.equalsIgnoreCase(domain)
                || StringUtils.endsWithIgnoreCase(domain, "." + dumpDomain);
    }

    @Override
    public String toString() {
        // These names must match the field names; renaming one of those fields would put its value
        // back into the string.
        return ReflectionToStringBuilder.toStringExclude(this, "adminPw", "clientPw", "radiusSharedSecret",
                "keystorePass");
    }

    private static Properties load(String path) {
        Properties p = new Properties();
        // Reading through a UTF-8 Reader means non-ASCII values survive;
        // Properties.load(InputStream) would read the bytes as ISO-8859-1.
        try (InputStream in = Files.newInputStream(Paths.get(path));
                Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            p.load(reader);
        } catch (Exception e) {
            // no file: defaults
        }
        return p;
    }

    private static String toStr(Properties p, String key, String def) {
        String s = p.getProperty(key);
        // Values are trimmed. A key that is present but empty gives "" here rather than def; toInt
        // and toBool turn that "" into their default.
        return s == null ? def : s.trim();
    }

    private static int toInt(Properties p, String key, int def) {
        // Empty text or a non-number such as "80x" gives def.
        return NumberUtils.toInt(toStr(p, key, ""), def);
    }

    private static boolean toBool(Properties p, String key, boolean def) {
        String s = toStr(p, key, "");
        // Words such as true, yes and on, in any case, give true. Any other non-empty word,
        // including a typo, gives false rather than def.
        return s.isEmpty() ? def : BooleanUtils.toBoolean(s);
    }

    private static String hostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "localhost";
        }
    }
}
