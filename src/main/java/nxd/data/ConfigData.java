/*
 * Carries the general settings as public fields that start at zero, false or ""; sanitize() trims
 * each of the ten String fields and turns null into "", leaving numbers and booleans as they are.
 */
package nxd.data;

import org.apache.commons.lang3.StringUtils;

/**
 * The config row (general settings), plus guiLang and guiDateFormat, which live in the local
 * config file (gui_lang, date_display).
 */
public class ConfigData {

    /**
     * The blank lines group the fields: block redirect addresses and login, then log export, then
     * NetFlow, then other admin options.
     */
    public String blockRediIp = "";
    public boolean silentBlock = false;
    public String rfBlockRediIp = "";
    public String ipv6BlockRediIp = "";
    public boolean enableLogin = false;
    public boolean disableLoginRedirection = false;
    public String loginDomain = "";
    public String logoutDomain = "";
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

    public String adminDomain = "";
    public boolean bypassMsUpdate = false;
    public int logRetentionDays = 0;
    public boolean sslOnly = false;
    public int autoBackupDays = 0;
    public int agentPolicyUpdatePeriod = 0;
    public boolean aQueryOnly = false;
    public boolean disableVersionCheck = false;
    public int webLoginLimit = 0;

    /**
     * Unlike every field above, these two are not config row columns, so code that handles the row
     * alone leaves them at "".
     */
    public String guiLang = "";
    public String guiDateFormat = "";

    public void sanitize() {
        blockRediIp = StringUtils.trimToEmpty(blockRediIp);
        rfBlockRediIp = StringUtils.trimToEmpty(rfBlockRediIp);
        ipv6BlockRediIp = StringUtils.trimToEmpty(ipv6BlockRediIp);
        loginDomain = StringUtils.trimToEmpty(loginDomain);
        logoutDomain = StringUtils.trimToEmpty(logoutDomain);
        syslogHost = StringUtils.trimToEmpty(syslogHost);
        netflowIp = StringUtils.trimToEmpty(netflowIp);
        adminDomain = StringUtils.trimToEmpty(adminDomain);
        guiLang = StringUtils.trimToEmpty(guiLang);
        guiDateFormat = StringUtils.trimToEmpty(guiDateFormat);
    }
}
