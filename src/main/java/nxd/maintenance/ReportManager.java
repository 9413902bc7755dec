/*
 * Background thread that sends a status report about this server twice a day to Urls.reportUrl,
 * with a copy to Urls.reportMirrorUrl. run polls the clock and calls sendClientReport, which asks
 * buildReportData for a ReportData. buildReportData fills it from AppConfig, LicenseManager and
 * ServerStats, adding the key=value list from buildStatusString and traffic totals from
 * fillTrafficStats. The report travels as the query string of an HTTP GET.
 */
package nxd.maintenance;

import java.util.Random;

import admin.AppConfig;
import admin.DbPool;
import admin.ServerStats;
import admin.LicenseManager;
import admin.Urls;
import nxd.dao.D1ReportDao;
import nxd.data.ReportStatsData;
import dbutil.lib.DateUtil;
import dbutil.lib.Database;
import dbutil.lib.InputValidator;
import dbutil.lib.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportManager extends Thread {

    private Logger logger = null;
    private AppConfig config = null;

    private LicenseManager reportConfig = null;

    public ReportManager() {
        this.setName("ReportMan");
        this.config = AppConfig.getInstance();
        this.logger = LoggerFactory.getLogger(this.getClass());
        this.reportConfig = LicenseManager.getInstance();
    }

    /**
     * Copies the totals returned by D1ReportDao.getStats into the report. When getStats returns
     * null, the error is logged and those fields keep their earlier values.
     */
    private void fillTrafficStats(ReportData ret) {
        D1ReportDao d1ReportDao = new D1ReportDao("", "");
        ReportStatsData d = d1ReportDao.getStats();
        if (d == null) {
            this.logger.error("ReportMan.getTrafficData, Null data!");
            return;
        }
        ret.reqSum = d.reqSum;
        ret.reqCnt = d.reqCnt;
        ret.blockSum = d.blockSum;
        ret.blockCnt = d.blockCnt;
        ret.domainCnt = d.domainCnt;
        ret.userCnt = d.userCnt;
        ret.cltIpCnt = d.cltIpCnt;
    }

    /**
     * Produces a comma-separated key=value list such as rc=12000,bc=340,...,uid=... from
     * ServerStats counters, config values and the license uid. The OS name is cut to three
     * characters and installTime to eight.
     */
    private String buildStatusString() {
        String ret = "";
        String osName = StringUtils.truncate(System.getProperty("os.name"), 3);
        ServerStats mon = ServerStats.getInstance();
        ret = String.format("rc=%s,bc=%s,dc=%s,uc=%s,ic=%s,tc=%s,nxr=%s,dhcp=%s,bo=%s,tm=%s,it=%s,lc=%s,os=%s,si=%s,dhc=%s,dhs=%s,uid=%s",
                mon.getRequestCount(),
                mon.getBlockCount(),
                mon.getDomainCount(),
                mon.getUserCount(),
                mon.getIpCount(),
                mon.getTcCount(),
                mon.getNxrCount(),
                mon.getDhcpCount(),
                this.config.blacklistType,
                DateUtil.now("yyyyMMdd"),
                StringUtils.truncate(this.config.installTime, 8),
                this.config.licenseCode,
                osName,
                this.config.systemId,
                mon.getDhcCount(),
                this.config.dhcpServer,
                this.reportConfig.getUid()
        );
        // Only when blacklistType is 5 are the classifier_ruleset count (rset) and the
        // domain_jahas count (jc) appended, each read over its own connection.
        if (this.config.blacklistType == 5) {
            int rsetCnt;
            try (Database db = DbPool.getInstance().getMainDb()) {
                rsetCnt = db.queryInt("select count(*) from classifier_ruleset");
            }
            ret += String.format(",rset=%s", rsetCnt);
        }
        if (this.config.blacklistType == 5) {
            int jahasCnt;
            try (Database db = DbPool.getInstance().getJahasDb()) {
                jahasCnt = db.queryInt("select count(*) from domain_jahas");
            }
            ret += String.format(",jc=%s", jahasCnt);
        }
        // The ad and az counts are appended whatever the blacklist type.
        int adCnt;
        try (Database db = DbPool.getInstance().getMainDb()) {
            adCnt = db.queryInt("select count(*) from user where ldap_id > 0");
        }
        ret += String.format(",ad=%s", adCnt);
        int azCnt;
        try (Database db = DbPool.getInstance().getMainDb()) {
            azCnt = db.queryInt("select count(*) from ldap where ldap_type = 4");
        }
        ret += String.format(",az=%s", azCnt);
        return ret;
    }

    private ReportData buildReportData() {
        // Fields are set one by one; fillTrafficStats runs last and leaves the traffic fields
        // unset when no stats come back.
        ReportData ret = new ReportData(this);
        ServerStats mon = ServerStats.getInstance();
        ret.uid = this.reportConfig.getUid();
        ret.time = DateUtil.now("yyyyMMddHHmmss");
        ret.nodeName = this.config.nodeName;
        ret.version = "4.7.3.2";
        ret.hostCount = mon.getHostCount();
        ret.status = this.buildStatusString();
        ret.message = "";
        ret.type = 1;
        ret.licenseInfo = this.reportConfig.getLicenseInfo();
        ret.dhcCount = mon.getDhcCount();
        ret.dhcpServer = this.config.dhcpServer;
        this.fillTrafficStats(ret);
        return ret;
    }

    private void sendClientReport() {
        ReportData reportData = this.buildReportData();
        // The same ReportData is rendered once for each destination.
        String url = Urls.reportUrl + "?" + reportData.toQueryString();
        String response = InputValidator.httpGet(url, 10);
        // Success requires the exact reply /OK. Anything else, including null, is only logged at
        // debug level, and the mirror copy is still sent.
        if (response == null || !response.equals("/OK")) {
            this.logger.debug("RMsCR, Client report failed!");
        }
        String mirrorUrl = Urls.reportMirrorUrl + "?" + reportData.toQueryString();
        // The mirror reply is not checked.
        InputValidator.httpGet(mirrorUrl, 10);
        this.logger.debug("RMsCR, Client report done, {}", StringUtils.asString(response));
    }

    @Override
    public void run() {
        // Keeps the report to one send per window, since the loop wakes every five seconds.
        boolean reportSent = false;
        while (true) {
            StringUtils.sleep(5000);
            // HHmm values starting with 111 or 151 mean 11:10 to 11:19 and 15:10 to 15:19. At
            // 11:14 the report is sent once; at 11:20 the flag resets, so the 15:1x window can
            // send again.
            if (!DateUtil.now("HHmm").startsWith("111") && !DateUtil.now("HHmm").startsWith("151")) {
                reportSent = false;
            } else if (reportSent == false) {
                // Random wait of 0 to 119 seconds before sending; reportSent is set only after
                // sendClientReport returns.
                StringUtils.sleep(1000 * new Random().nextInt(120));
                this.sendClientReport();
                reportSent = true;
            }
        }
    }

}
