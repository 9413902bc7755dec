/*
 * Runs as a background thread that wakes every second, acts once each time the minute value
 * changes, and queues alert emails in EmailQueue on fixed minute schedules. On multiples of 5 it
 * reports a down master (on slaves) or down slaves (on the master). On multiples of 120 it checks
 * for a license violation. On multiples of 1440, on non-slave nodes, it sends license expiry and
 * new-version notices. On multiples of the configured period it builds an access-violation report
 * from the log database, filtered by AlertConfig's switches and categories. Each body is a
 * template from the template directory with its ${...} placeholders replaced.
 */
package nxd.alert;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

import admin.AppConfig;
import admin.AppPaths;
import admin.DbPool;
import admin.LicenseManager;
import nxd.category.CategoryNameLookup;
import nxd.core.NodeMonitor;
import nxd.daemon.MasterCheck;
import nxd.dao.GlobalDao;
import nxd.util.DateFormatter;
import dbutil.lib.Database;
import dbutil.lib.DateUtil;
import dbutil.lib.FileUtil;
import dbutil.lib.RowSet;
import dbutil.lib.StringUtils;
import app.dns.handler.ReasonCatalog;
import nxd.update.VersionChecker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlertManager extends Thread
{
  private Logger log = null;
  private AppConfig settings = null;
  private AlertConfig alertConfig = null;
  private EmailQueue emailQueue = null;
  private CategoryNameLookup categoryService = null;
  /**
   * Versions already announced, used as map keys so each new version is mailed once; the map lives
   * only in memory.
   */
  private Map<String, String> sentVersions = null;

  public AlertManager()
  {
    setName("AlertMan");
    log = LoggerFactory.getLogger(getClass());
    settings = AppConfig.getInstance();
    alertConfig = AlertConfig.getInstance();
    emailQueue = EmailQueue.getInstance();
    categoryService = CategoryNameLookup.getInstance();
    sentVersions = new HashMap<>();
  }



  /**
   * Passes the message through StringUtils.toText and puts it into the alert-email template, which
   * is read from disk on every call.
   */
  public static String buildEmailBody(String msg)
  {
    msg = StringUtils.toText(msg);
    String body = FileUtil.readFile(AppPaths.templateDir + "/alert-email.ftl");
    body = body.replace("${message}", msg);
    return body;
  }


  /**
   * Builds the report from the row template for blocked requests with ctime in [stime, etime),
   * newest first. It skips rows whose reason switch is off or whose categories miss the chosen
   * set, and returns an empty string when no row is left.
   */
  private String getAccessViolationText(String stime, String etime)
  {
    String sLine = FileUtil.readFile(AppPaths.templateDir + "/access-violation-tr.ftl");
    StringBuilder sbTr = new StringBuilder();
    Database db = null;
    try
    {
      String sql = DbPool.getViolationQuery();
      // The times are put straight into the SQL text; writeAccessViolationEmail passes them as
      // yyyyMMddHHmm strings.
      sql += String.format(" and ctime >= '%s' and ctime < '%s'", stime, etime);
      // The limit applies before the Java-side filtering, so the report can hold fewer than 1000
      // rows even when more matching rows exist.
      sql += " order by id desc limit 1000";
      db = DbPool.getInstance().getLogDb();
      RowSet rs = db.openRowSet(sql);

      while (rs.next())
      {
        String ctime = rs.getString("ctime");
        int cnt = rs.getInt("cnt");
        int type = rs.getInt("type");
        String domain = rs.getString("domain");
        String cltIp = rs.getString("clt_ip");
        String user = rs.getString("user");
        String policy = rs.getString("policy");
        String category = rs.getString("category");
        int reasonId = rs.getInt("reason_id");
        ctime = DateFormatter.formatTimestamp(ctime);

        String detail = rs.getString("detail");
        String reason = ReasonCatalog.describe(reasonId);
        // This reason carries its text in the detail column.
        if (reasonId == ReasonCatalog.BLOCKED_BY_PROXY)
        {
          reason = detail;
        }

        // Each reason id is gated by its recvAlert* setting.
        switch (reasonId)
        {
          // Both admin reason ids are governed by the single admin switch.
          case ReasonCatalog.BLOCKED_BY_ADMIN:
          case ReasonCatalog.BLOCKED_BY_ADMIN_ALT:
            if (alertConfig.recvAlertAdminBlock == false)
            {
              log.debug("AlertMan.getAccessViolationText, Bypass recvAlertAdminBlock. reasonId = {}", reasonId);
              // continue goes to the next row of the while loop and drops this one, whereas break
              // only leaves the switch and keeps the row.
              continue;
            }
            break;
          case ReasonCatalog.BLOCKED_BY_CATEGORY:
            if (alertConfig.recvAlertCategoryBlock == false)
            {
              log.debug("AlertMan.getAccessViolationText, Bypass recvAlertCategoryBlock. reasonId = {}", reasonId);
              continue;
            }
            break;
          case ReasonCatalog.UNCLASSIFIED:
            if (alertConfig.recvAlertUnclassified == false)
            {
              log.debug("AlertMan.getAccessViolationText, Bypass recvAlertUnclassified. reasonId = {}", reasonId);
              continue;
            }
            break;
          case ReasonCatalog.CNAME_CLOAKING:
            if (alertConfig.recvAlertCnameCloaking == false)
            {
              log.debug("AlertMan.getAccessViolationText, Bypass recvAlertUnclassified. reasonId = {}", reasonId);
              continue;
            }
            break;
          case ReasonCatalog.SCREEN_TIME:
            if (alertConfig.recvAlertScreenTime == false)
            {
              log.debug("AlertMan.getAccessViolationText, Bypass recvAlertUnclassified. reasonId = {}", reasonId);
              continue;
            }
            break;
          case ReasonCatalog.DATA_CAP:
            if (alertConfig.recvAlertDataCap == false)
            {
              log.debug("AlertMan.getAccessViolationText, Bypass recvAlertUnclassified. reasonId = {}", reasonId);
              continue;
            }
            break;
          case ReasonCatalog.BLOCK_TIME:
            if (alertConfig.recvAlertBlockTime == false)
            {
              log.debug("AlertMan.getAccessViolationText, Bypass recvAlertBlockTime. reasonId = {}", reasonId);
              continue;
            }
            break;
          case ReasonCatalog.BLOCKED_BY_SYSTEM:
            if (alertConfig.recvAlertSystemBlock == false)
            {
              log.debug("AlertMan.getAccessViolationText, Bypass recvAlertSystemBlock. reasonId = {}", reasonId);
              continue;
            }
            break;

          // Reason ids that match no case above are governed by recvAlertOtherReasons.
          default:
            if (alertConfig.recvAlertOtherReasons == false)
            {
              log.debug("AlertMan.getAccessViolationText, Bypass recvAlertOtherReasons. reasonId = {}", reasonId);
              continue;
            }
        }//switch

        // A category block is kept only if its category bits share at least one bit with
        // alertCategories; for example, row bits {3,9} and chosen bits {9,17} meet at 9, so the
        // row stays.
        if (!alertConfig.alertCategoryAll && reasonId == ReasonCatalog.BLOCKED_BY_CATEGORY)
        {
          BitSet srcBs = categoryService.toBitSet(category);
          srcBs.and(alertConfig.alertCategories);
          if (srcBs.isEmpty())
          {
            log.debug("AlertMan.getAccessViolationText, Test category empty for {}", domain);
            continue;
          }
        }

        // Every placeholder is filled through toText except cnt, which is inserted as a plain
        // number.
        String row = sLine
            .replace("${ctime}", StringUtils.toText(ctime))
            .replace("${cnt}", cnt+"")
            .replace("${type}", StringUtils.toText(StringUtils.typeName(type)))
            .replace("${domain}", StringUtils.toText(domain))
            .replace("${clt_ip}", StringUtils.toText(cltIp))
            .replace("${user}", StringUtils.toText(user))
            .replace("${policy}", StringUtils.toText(policy))
            .replace("${category}", StringUtils.toText(category))
            .replace("${reason}", StringUtils.toText(reason));

        sbTr.append(row);
      }

      rs.close();
    }
    finally
    {
      // The log database handle is closed even when the query or a row throws; the exception still
      // reaches the catch in run.
      if (db != null) { db.close(); }
    }

    // An empty result tells writeAccessViolationEmail that there is nothing to send.
    if (sbTr.length() == 0) { return ""; }

    String result = FileUtil.readFile(AppPaths.templateDir + "/access-violation.ftl");
    result = result.replace("${rows}", sbTr.toString());

    return result;
  }


  /**
   * The window ends at the current minute and starts at nowOffset with 60 * period * -1, which is
   * -600 for a period of 10.
   */
  private void writeAccessViolationEmail()
  {
    String etime = DateUtil.now("yyyyMMddHHmm");
    String stime = DateUtil.nowOffset("yyyyMMddHHmm", 60 * alertConfig.period * -1);
    String body = getAccessViolationText(stime, etime);

    if (StringUtils.isEmpty(body))
    {
      log.debug("AlertMan.writeAccessViolationEmail, Nothing to send for access violation email, stime = {}, etime = {}.", stime, etime);
      return;
    }

    log.info("AlertMan.writeAccessViolationEmail, Adding an access violation email, stime = {}, etime = {}.", stime, etime);
    // adminEmail fills two of the address arguments and adminCc fills the last.
    emailQueue.addEmail("Access Violation.", body, alertConfig.adminEmail, alertConfig.adminEmail, alertConfig.adminCc);
  }


  private void writeMasterDownEmail()
  {
    log.info("AlertMan.writeMasterDownEmail, Adding a master node down alert email.");
    // The message names the master key currently held by MasterCheck.
    String body = buildEmailBody(String.format("Cluster master node down at %s.", MasterCheck.getInstance().masterKey));
    emailQueue.addAlertEmail("Master node down!", body);
  }


  /**
   * downTime is optional; when it is empty, the message leaves out the time.
   */
  private void writeSlaveDownEmail(String slaveIp, String downTime)
  {
    log.info("AlertMan.writeSlaveDownEmail, Adding a slave node down alert email, ip = {}, downTime = {}.", slaveIp, downTime);

    String msg = String.format("Cluster slave node down, %s.", slaveIp);
    if (StringUtils.isNotEmpty(downTime))
    {
      msg = String.format("Cluster slave node down at %s, %s.", downTime, slaveIp);
    }

    String body = buildEmailBody(msg);
    emailQueue.addAlertEmail("Slave node down!", body);
  }


  /**
   * Queues mail only when LicenseManager reports isChecked; run calls this at each multiple of
   * 120, so a lasting violation is mailed again each time.
   */
  private void writeLicenseViolationEmail()
  {
    LicenseManager lic = LicenseManager.getInstance();

    if (lic.isChecked())
    {
      String body = buildEmailBody("License violation, too many users!");
      emailQueue.addAlertEmail("License violation!", body);
    }
  }


  /**
   * Skips unlicensed and expired licenses, then uses the day count that daysBetween gives between
   * the end date and today. It sends only when that count is a multiple of 3 and either at most 15
   * or exactly 30, so the sends fall on 30, 15, 12, 9, 6, 3 and 0; a free license drops the 30.
   */
  private void writeLicenseExpirationEmail()
  {
    LicenseManager lic = LicenseManager.getInstance();

    if (lic.isUnlicensed()) { return; }
    if (lic.isExpired()) { return; }

    int days = DateUtil.daysBetween("yyyyMMdd",  lic.getEndDate(), DateUtil.now("yyyyMMdd"));
    if (days % 3 != 0) { return; }   // Send expiration warning every 3 days.
    // Above 15 only the 30 mark gets through, so 18, 21, 24 and 27 are dropped.
    if (days > 15 && days != 30) { return; }

    if (lic.isFreeLicense() && days > 15) { return; }

    // The stored yyyyMMdd end date is shown to the reader as yyyy-MM-dd.
    String endDate = DateUtil.reformat("yyyyMMdd", "yyyy-MM-dd", lic.getEndDate());
    String msg = String.format("Your license expires on %s!", endDate);
    if (lic.isFreeLicense())
    {
      msg = String.format("Trial license expires on %s.", endDate);
      msg += " After your trial license expires, it becomes 30 user free user license.";
    }
    String body = buildEmailBody(msg);
    emailQueue.addAlertEmail("License expiration warning!", body);
  }


  /**
   * Builds the trial-license notice from LicenseManager's end date, giving the same text as the
   * free-license branch of writeLicenseExpirationEmail.
   */
  private void writeTrialExpirationEmail()
  {
    String endDate = DateUtil.reformat("yyyyMMdd", "yyyy-MM-dd", LicenseManager.getInstance().getEndDate());
    String msg = String.format("Trial license expires on %s.", endDate);
    msg += " After your trial license expires, it becomes 30 user free user license.";
    String body = buildEmailBody(msg);
    emailQueue.addAlertEmail("License expiration warning!", body);
  }


  /**
   * Returns early when version checks are off in settings or in VersionChecker, or when GlobalDao
   * reports no new version; otherwise it mails each version string once.
   */
  private void writeUpdateNotificationEmail()
  {
    if (settings.disableVersionCheck)
    {
      log.info("AlertMan.writeUpdateNotificationEmail, Version check has been disabled by user.");
      return;
    }

    VersionChecker vChecker = VersionChecker.getInstance();
    if (vChecker.isDisabled()) { return; }
    if (GlobalDao.hasNewVersion() == false) { return; }

    String newV = GlobalDao.getNewVersion();
    if (sentVersions.containsKey(newV))
    {
      log.info("AlertMan.writeUpdateNotificationEmail, Update notification email already sent for {}.", newV);
      return;
    }

    String body = buildEmailBody(String.format("New version of %s has been released! The newest version is %s.",
        vChecker.getProductName(), newV));
    emailQueue.addAlertEmail("New update has been released!", body);
    // Recorded after queuing, so later daily passes find the version and skip it.
    sentVersions.put(newV, "");
    log.info("AlertMan.writeUpdateNotificationEmail, Update notification email has been sent for {}.", newV);
  }


  /**
   * Loops forever: it sleeps one second per pass and works only when currentMinute differs from
   * the last minute handled, so each schedule fires once per matching minute.
   */
  @Override
  public void run()
  {
    int minute, currMinute;
    MasterCheck masterCheck = MasterCheck.getInstance();
    NodeMonitor nodeMonitor = NodeMonitor.getInstance();

    // Because this starts at 0, a thread that starts while currentMinute is 0 skips that minute's
    // tasks.
    minute = 0;
    while (true)
    {
      StringUtils.sleep(1000);

      // A failed pass is logged and the loop goes on, so one error doesn't end the alerts.
      try
      {
      currMinute = DateUtil.currentMinute();
      // This continue still passes the sleep at the top of the loop, so the next check comes one
      // second later.
      if (minute == currMinute) { continue; }
      minute = currMinute;

      /* Alert every five minutes */
      if ((minute % 5) == 0)
      {
        /* Write master down emails */
        if (settings.isSlave && masterCheck.masterDown)
        {
          writeMasterDownEmail();
        }

        /* Write slave node down emails */
        if (settings.isMaster)
        {
          // Each slave that is not alive is reported again at every multiple of 5 for as long as
          // it stays down.
          for (String slaveIp: settings.slaveNodes)
          {
            if (nodeMonitor.isAlive(slaveIp)) { continue; }
            writeSlaveDownEmail(slaveIp, nodeMonitor.getDownTime(slaveIp));
          }
        }
      }

      if ((minute % 120) == 0)
      {
        /* Write license violation emails. */
        writeLicenseViolationEmail();
      }

      /* Skip on slave nodes */
      if (settings.isSlave == false && (minute % 1440) == 0)
      {
        writeLicenseExpirationEmail();
        writeUpdateNotificationEmail();
      }

      /* Skip on slave nodes */
      if (settings.isSlave == false && alertConfig.period > 0)
      {
        // With a period of 15, reports go out only on minute values divisible by 15; this continue
        // is the last step of the pass, so it skips nothing else.
        if ((minute % alertConfig.period) != 0) { continue; }

        /* Write access violation emails */
        writeAccessViolationEmail();
      }
      }
      catch (RuntimeException e)
      {
        // Only the exception text is logged, not its stack trace; the loop then goes on to the
        // next second.
        log.error("AlertMan.run, Alert pass failed. - {}", e.toString());
      }
    }
  }
}
