package nxd.data;

import org.apache.commons.lang3.StringUtils;

/**
 * The DHCP settings as the settings page shows and posts them: app.dhcp.DhcpSetup with its DNS and
 * NTP server lists joined by ','.
 */
public class DhcpSetupData {

    public String listenIp = "";
    public String startIp = "";
    public String endIp = "";
    public String subnetMask = "";
    public String gatewayIp = "";
    public String dnsIp = "";
    public String defaultDomain = "";
    public int leaseSeconds = 0;
    public String ntpIp = "";
    public String tftpServer = "";
    public String bootFile = "";
    public String wpadUrl = "";
    public int maxPoolSize = 0;
    public boolean runDhcp = false;
    public boolean preventConflict = false;

    /**
     * Trims the text fields and turns null into ""; the DNS and NTP lists lose the spaces around
     * their commas.
     */
    public void sanitize() {
        listenIp = StringUtils.trimToEmpty(listenIp);
        startIp = StringUtils.trimToEmpty(startIp);
        endIp = StringUtils.trimToEmpty(endIp);
        subnetMask = StringUtils.trimToEmpty(subnetMask);
        gatewayIp = StringUtils.trimToEmpty(gatewayIp);
        dnsIp = StringUtils.trimToEmpty(dnsIp).replaceAll("\\s*,\\s*", ",");
        defaultDomain = StringUtils.trimToEmpty(defaultDomain);
        // Same rule as the DNS list.
        ntpIp = StringUtils.trimToEmpty(ntpIp).replaceAll("\\s*,\\s*", ",");
        tftpServer = StringUtils.trimToEmpty(tftpServer);
        bootFile = StringUtils.trimToEmpty(bootFile);
        wpadUrl = StringUtils.trimToEmpty(wpadUrl);
    }
}
