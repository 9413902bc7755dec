/*
 * Holds this node's DHCP server settings as one shared, lazily created instance, backed by a
 * properties file and copied into the dhcp_setup table. Creating the instance first reads the
 * file, and then pushes the values to the table. When no file exists, a default file built from
 * the block redirection IP is written before the read. save writes the file and then the table in
 * the same way. The public fields are the live settings other classes read. In this class,
 * startIpNumeric and endIpNumeric are set only by load, and isInRange uses them. chkValidity
 * checks the local values and node role, while chkValidity2 compares the range with the one stored
 * in the table.
 */
package app.dhcp;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Properties;

import admin.AppConfig;
import admin.AppPaths;
import admin.DbPool;
import admin.TableUtil;
import dbutil.lib.Database;
import dbutil.lib.DateUtil;
import dbutil.lib.FileUtil;
import dbutil.lib.InputValidator;
import dbutil.lib.RowSet;
import dbutil.lib.StringUtils;
import nxd.util.OrderedProperties;
import nxd.util.RecordBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * We use this class to load and save/update the DHCP settings.
 */
public class DhcpSetup {

    /**
     * Set once by getInstance and then shared; LeasedIp and IpPool both reach the settings through
     * it.
     */
    private static DhcpSetup instance = null;
    private Logger logger = null;
    private AppConfig system = null;

    /**
     * Added to every lease expiry by LeasedIp.refreshLease, so with leaseSeconds 86400 a lease
     * expires 86400 + 300 = 86700 seconds after it is refreshed.
     */
    public final static int EXPIRE_GRACE_SECONDS = 60 * 5;
    /**
     * Also the fallback load uses when the file has no max_pool_size key.
     */
    private final int defaultMaxPoolSize = 20000;

    // The DHCP default setup. The block redirection IP is the listen IP.
    public String listenIp = ""; // The listen IP for the DHCP service.
    /**
     * These defaults last only until load reads the file, which replaces each with the file's
     * value, or with an empty string when its key is absent.
     */
    public String startIp = "192.168.1.51"; // A good DHCP range of IP.
    public String endIp = "192.168.1.200";
    public String subnetMask = "255.255.255.0";
    public String gatewayIp = "192.168.1.1"; // Typically the Gateway IP.
    /**
     * After load this holds at most three entries, because setDnsIps truncates longer lists.
     */
    public String[] dnsIps = new String[0]; // DNS servers to assign to clients.
    public String defaultDomain = ""; // Default domain.
    public int leaseSeconds = 86400; // 24 hours
    public String[] ntpIps = new String[0]; // NTP servers to assign to clients.
    public String tftpServer = "";
    public String bootFile = "";
    public String wpadUrl = "";

    /**
     * Passed to IpLeasePool as its size limit each time IpPool.reloadPool builds a pool.
     */
    public int maxPoolSize = defaultMaxPoolSize; // The maximum pool size of the DHCP server.
    public boolean runDhcp = false; // Whether to run the DHCP server with this node.
    /**
     * Kept in the file only, because saveDb writes neither this nor preventConflict to the table.
     */
    public boolean secondaryFlag = false; // If true, this node runs as the secondary of primary and it is a slave node.
    public boolean preventConflict = false; // Whether to guard against IP conflicts.

    // Numeric forms of startIp and endIp.
    public long startIpNumeric = 0;
    /**
     * Used by isInRange so each range test converts only the tested address.
     */
    public long endIpNumeric = 0;

    /**
     * system must be assigned before load, since initByBlockRedirectionIp reads system.blockRediIp
     * and saveDb reads system.isSlave. load runs before saveDb so the table gets the file's
     * values. On a node without a file, saveDb runs twice, because initByBlockRedirectionIp ends
     * with save.
     */
    private DhcpSetup() {
        logger = LoggerFactory.getLogger(this.getClass());
        system = AppConfig.getInstance();
        load();
        saveDb();
    }

    /**
     * Synchronized so that concurrent first calls build only one instance, since the constructor
     * does file and database work.
     */
    public static synchronized DhcpSetup getInstance() {
        if (instance == null) {
            instance = new DhcpSetup();
        }
        return instance;
    }

    /**
     * Splits on any run of commas and whitespace and keeps the first three parts, so "a, b c,d"
     * keeps a, b and c. Empty input gives an empty array, whereas "".split would give one empty
     * string.
     */
    private void setDnsIps(String dnsIpString) {
        int maxDnsIpCount = 3;

        if (dnsIpString.isEmpty()) {
            dnsIps = new String[0];
        } else {
            String[] tempDnsIps = dnsIpString.split("[,\\s]+");
            if (tempDnsIps.length > maxDnsIpCount) {
                dnsIps = new String[maxDnsIpCount];
                for (int i = 0; i < maxDnsIpCount; i++) {
                    dnsIps[i] = tempDnsIps[i];
                }
            } else {
                dnsIps = tempDnsIps;
            }
        }

        StringUtils.normalize(dnsIps);
    }

    /**
     * Follows the same splitting and three-entry limit as setDnsIps.
     */
    private void setNtpIps(String ntpIpString) {
        int maxNtpIpCount = 3;

        if (ntpIpString.isEmpty()) {
            ntpIps = new String[0];
        } else {
            String[] tempNtpIps = ntpIpString.split("[,\\s]+");
            if (tempNtpIps.length > maxNtpIpCount) {
                ntpIps = new String[maxNtpIpCount];
                for (int i = 0; i < maxNtpIpCount; i++) {
                    ntpIps[i] = tempNtpIps[i];
                }
            } else {
                ntpIps = tempNtpIps;
            }
        }

        StringUtils.normalize(ntpIps);
    }

    /**
     * Creates the file first if it is missing, so the read below finds one. A non-numeric
     * lease_seconds or max_pool_size makes Integer.parseInt throw NumberFormatException, which
     * this catch does not handle. On IOException the fields keep their previous values.
     */
    public final void load() {
        if (!configFileExists()) {
            initByBlockRedirectionIp();
        }

        try (FileInputStream inStream =
                     new FileInputStream(AppPaths.DHCP_CONFIG_FILE)) {
            Properties properties = new Properties();
            properties.load(inStream);

            listenIp = properties.getProperty("listen_ip", "");
            startIp = properties.getProperty("start_ip", "");
            endIp = properties.getProperty("end_ip", "");
            subnetMask = properties.getProperty("subnet_mask", "");
            gatewayIp = properties.getProperty("gateway_ip", "");
            defaultDomain = properties.getProperty("default_domain", "");
            leaseSeconds = Integer.parseInt(properties.getProperty("lease_seconds", "86400"));
            tftpServer = properties.getProperty("tftp_server", "");
            bootFile = properties.getProperty("boot_file", "");
            maxPoolSize = Integer.parseInt(properties.getProperty("max_pool_size", defaultMaxPoolSize + ""));
            wpadUrl = properties.getProperty("wpad_url", "");
            // The flags are stored as integers, matching what save writes through
            // StringUtils.toInt.
            runDhcp = StringUtils.toBoolean(StringUtils.parseInt(properties.getProperty("run_dhcp", "0")));
            secondaryFlag = StringUtils.toBoolean(StringUtils.parseInt(properties.getProperty("secondary_flag", "0")));
            preventConflict = StringUtils.toBoolean(StringUtils.parseInt(properties.getProperty("prevent_conflict", "0")));

            String dnsIpString = properties.getProperty("dns_ip", "");
            // Trimmed first so leading or trailing whitespace does not produce an empty first or
            // last entry in the split.
            setDnsIps(dnsIpString.trim());

            String ntpIpString = properties.getProperty("ntp_ip", "");
            setNtpIps(ntpIpString.trim());

            // Must follow the assignment of startIp and endIp, because these numbers are what
            // isInRange and IpPool.dbIpPoolLoad compare against.
            startIpNumeric = InputValidator.ipToLong(startIp);
            endIpNumeric = InputValidator.ipToLong(endIp);
        } catch (IOException ex) {
            logger.error("DhcpSetup.load, Failed to load DHCP settings: " + ex.getMessage());
        }
    }

    /**
     * Writes one dhcp_setup record built by RecordBuilder from the current fields, stamped with
     * DateUtil.now(). Nothing is written on a slave node or before the DHCP_SETUP table exists. On
     * a slave, the row read by chkValidity2 is therefore the one the primary wrote.
     */
    public final void saveDb() {
        if (system.isSlave) return;

        // The table can be absent when settings are created before the schema, so this step is
        // skipped with a debug log instead of failing the update.
        if (TableUtil.tableExists("config", "DHCP_SETUP") == false) {
            logger.debug("DhcpSetup.saveDb, We don't have the table yet.");
            return;
        }

        try (Database conn = DbPool.getInstance().getConnection()) {
            RecordBuilder rb = new RecordBuilder("dhcp_setup");
            rb.put("listen_ip", listenIp);
            rb.put("start_ip", startIp);
            rb.put("end_ip", endIp);
            rb.put("subnet_mask", subnetMask);
            rb.put("gateway_ip", gatewayIp);
            rb.put("dns_ip", String.join(",", dnsIps));
            rb.put("default_domain", defaultDomain);
            rb.put("lease_seconds", leaseSeconds + "");
            rb.put("tftp_server", tftpServer);
            rb.put("boot_file", bootFile);
            rb.put("ntp_ip", String.join(",", ntpIps));
            rb.put("wpad_url", wpadUrl);
            rb.put("max_pool_size", maxPoolSize + "");
            rb.put("run_dhcp", StringUtils.toInt(runDhcp) + "");
            rb.put("update_timestamp", DateUtil.now());

            conn.update(rb.getSql(), rb.getArgs());
        }
    }

    /**
     * saveDb sits inside the try, so the table is updated only when the file was written without
     * an IOException. OrderedProperties is used in place of plain Properties for the written file.
     */
    public void save() {
        try (FileOutputStream outStream =
                     new FileOutputStream(AppPaths.DHCP_CONFIG_FILE)) {
            Properties properties = new OrderedProperties();
            properties.setProperty("listen_ip", listenIp);
            properties.setProperty("start_ip", startIp);
            properties.setProperty("end_ip", endIp);
            properties.setProperty("subnet_mask", subnetMask);
            properties.setProperty("gateway_ip", gatewayIp);
            properties.setProperty("dns_ip", String.join(",", dnsIps));
            properties.setProperty("default_domain", defaultDomain);
            properties.setProperty("lease_seconds", leaseSeconds + "");
            properties.setProperty("tftp_server", tftpServer);
            properties.setProperty("boot_file", bootFile);
            properties.setProperty("ntp_ip", String.join(",", ntpIps));
            properties.setProperty("wpad_url", wpadUrl);
            properties.setProperty("max_pool_size", maxPoolSize + "");
            properties.setProperty("run_dhcp", StringUtils.toInt(runDhcp) + "");
            properties.setProperty("secondary_flag", StringUtils.toInt(secondaryFlag) + "");
            properties.setProperty("prevent_conflict", StringUtils.toInt(preventConflict) + "");

            properties.store(outStream, "DHCP Configuration");
            saveDb();
        } catch (IOException ex) {
            logger.error("DhcpSetup.save, Failed to save DHCP settings: " + ex.getMessage());
        }
    }

    public boolean configFileExists() {
        return FileUtil.exists(AppPaths.DHCP_CONFIG_FILE);
    }

    public void initByBlockRedirectionIp() {
        logger.info("DhcpSetup.initByBlockRedirectionIp, Starting.");
        String ip = system.blockRediIp;
        if (InputValidator.isValidIp(ip) == false) {
            logger.info("DhcpSetup.initByBlockRedirectionIp, Not a valid IP - {}.", ip);
            logger.info("DhcpSetup.initByBlockRedirectionIp, We try to detect blockRediIp by ourselves.");
            ip = InputValidator.detectLocalIp();
        }

        this.listenIp = ip;
        this.dnsIps = new String[] { ip };

        // An address with fewer than three dot-separated parts makes octets[2] throw
        // ArrayIndexOutOfBoundsException.
        String[] octets = ip.trim().split("\\.");
        String prefix3 = octets[0] + "." + octets[1] + "." + octets[2];
        this.startIp = prefix3 + ".51"; // A good DHCP range of IP.
        this.endIp = prefix3 + ".200";
        this.subnetMask = "255.255.255.0";
        this.gatewayIp = prefix3 + ".1"; // Typically the Gateway IP.
        this.leaseSeconds = 86400;
        save();
    }

    /**
     * Stops at the first broken rule with an IllegalArgumentException, in this order: address
     * formats, subnet membership, range order, then node role. tftpServer is checked only when it
     * is not empty.
     */
    public void chkValidity() throws UnknownHostException {

        if (InputValidator.isValidIp(listenIp) == false) {
            throw new IllegalArgumentException("DhcpSetup.chkValidity, Invalid listentIp.");
        }

        if (InputValidator.isValidIp(startIp) == false) {
            throw new IllegalArgumentException("DhcpSetup.chkValidity, Invalid startIp.");
        }

        if (InputValidator.isValidIp(endIp) == false) {
            throw new IllegalArgumentException("DhcpSetup.chkValidity, Invalid endIp.");
        }

        if (InputValidator.isValidIp(gatewayIp) == false) {
            throw new IllegalArgumentException("DhcpSetup.chkValidity, Invalid gatewayIp.");
        }

        if (StringUtils.isNotEmpty(tftpServer)) {
            if (InputValidator.isValidIp(tftpServer) == false) {
                throw new IllegalArgumentException("DhcpSetup.chkValidity, Invalid tftpServer.");
            }
        }

        // End IP must be in the same subnet of the start IP.
        if (!InputValidator.isSameSubnet(startIp, endIp, subnetMask)) {
            throw new IllegalArgumentException("DhcpSetup.chkValidity, Start and end IPs must be in the same subnet defined by subnetMask.");
        }

        // Gateway IP must be in the same subnet of the start IP.
        if (!InputValidator.isSameSubnet(gatewayIp, startIp, subnetMask)) {
            throw new IllegalArgumentException("DhcpSetup.chkValidity, Gateway IP must be in the same subnet as the start IP.");
        }

        if (InputValidator.ipToLong(startIp) > InputValidator.ipToLong(endIp)) {
            throw new IllegalArgumentException("DhcpSetup.chkValidity, startIp must not be greater than endIp.");
        }

        // Slave node can only be a secondary DHCP server.
        if (secondaryFlag && !system.isSlave) {
            throw new IllegalArgumentException("DhcpSetup.chkValidity, Only a slave node can be a secondary DHCP server.");
        }

        // A slave node is always a secondary DHCP server.
        if (system.isSlave && !secondaryFlag) {
            throw new IllegalArgumentException("DhcpSetup.chkValidity, A slave node can't be a primary DHCP server.");
        }
    }

    /**
     * Takes start_ip and end_ip from the first row of dhcp_setup as the primary's range. If the
     * query fails, the error is only logged and both strings stay empty, so the invalid-range
     * check below throws.
     */
    public void chkValidity2() {
        String primaryStartIp = "";
        String primaryEndIp = "";
        String sql = "select * from dhcp_setup";
        try (Database conn = DbPool.getInstance().getConnection();) {
            try (RowSet rs = conn.queryFirst(sql)) {
                primaryStartIp = rs.getString("start_ip");
                primaryEndIp = rs.getString("end_ip");
            } catch (Exception ex) {
                logger.error("DhcpSetup.chkValidity2, " + ex.toString());
            }
        }

        // The primary DHCP IP range is invalid?
        if (!InputValidator.isValidIp(primaryEndIp) ||
                !InputValidator.isValidIp(primaryStartIp)) {
            String msg = String.format(" startIp = %s, endIp = %s.", primaryStartIp, primaryEndIp);
            throw new IllegalArgumentException("DhcpSetup.chkValidity2, Invalid IP range from the primary server." + msg);
        }

        // The two DHCP IP ranges are mutually exclusive.
        if (rangesOverlap(primaryStartIp, primaryEndIp, startIp, endIp)) {
            String msg = String.format(" Primary: %s ~ %s, Secondary: %s ~ %s.", primaryStartIp, primaryEndIp, startIp, endIp);
            throw new IllegalArgumentException("DhcpSetup.chkValidity2, Overlapped IP range." + msg);
        }
    }

    // Check two continuous IP ranges for overlap
    public boolean rangesOverlap(String rangeStart1, String rangeEnd1, String rangeStart2, String rangeEnd2) {
        long start1 = InputValidator.ipToLong(rangeStart1);
        long end1 = InputValidator.ipToLong(rangeEnd1);
        long start2 = InputValidator.ipToLong(rangeStart2);
        long end2 = InputValidator.ipToLong(rangeEnd2);
        return (start1 <= end2) && (start2 <= end1);
    }

    /**
     * Inclusive at both ends, and uses the bounds cached by the last load rather than the current
     * startIp and endIp strings.
     */
    public boolean isInRange(String ip) {
        long ipNumeric = InputValidator.ipToLong(ip);
        return (ipNumeric >= startIpNumeric && ipNumeric <= endIpNumeric);
    }

    /**
     * Requires both the saved flag and the node's slave role, so a flag loaded on a non-slave node
     * returns false here.
     */
    public boolean isSecondaryServer() {
        return (secondaryFlag && system.isSlave);
    }

    @Override
    public String toString() {
        return "DhcpSetup{" +
                "listenIp=" + listenIp +
                ", startIp=" + startIp +
                ", endIp=" + endIp +
                ", subnetMask=" + subnetMask +
                ", gatewayIp=" + gatewayIp +
                ", dnsIps=" + Arrays.toString(dnsIps) +
                ", leaseSeconds=" + leaseSeconds +
                ", tftpServer=" + tftpServer +
                ", bootFile=" + bootFile +
                ", maxPoolSize=" + maxPoolSize +
                ", ntpIps=" + Arrays.toString(ntpIps) +
                ", wpadUrl=" + wpadUrl +
                ", runDhcp=" + runDhcp +
                ", secondaryFlag=" + secondaryFlag +
                ", preventConflict=" + preventConflict +
                '}';
    }

}
