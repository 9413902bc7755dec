/*
 * Reads and writes the system configuration, which is split between the config table of the config
 * database and two keys in a local key/value file. selectOne merges both sources into one
 * ConfigData. update sanitizes and validates the data, writes the table row, then writes the file
 * keys, clears IP sessions when login is off, and raises a "config" change notification. The class
 * also makes timestamped database backups, formats uptime from the stored start time, and supplies
 * option lists for the language and date-format selectors.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import admin.AppPaths;
import nxd.data.ConfigData;
import nxd.i18n.LangManager;
import dbutil.lib.DateUtil;
import dbutil.lib.FileUtil;
import dbutil.lib.InputValidator;
import dbutil.lib.StringUtils;

public class ConfigDao extends FirstDao {

  /**
   * Stops at the first failed check and logs it. The block redirection IP and the login, logout
   * and admin domains are always checked. The external, IPv6, syslog and router addresses are
   * checked only when non-empty.
   */
  private boolean validate(ConfigData data) {
    if (! ParamTest.isValidBlockIp(data.blockRediIp)) {
      logger.error("CDcP, Invalid block redirection IP!");
      return false;
    }
    if (StringUtils.isNotEmpty(data.rfBlockRediIp) && (! ParamTest.isValidBlockIp(data.rfBlockRediIp))) {
      logger.error("CDcP, Invalid External redirection IP!");
      return false;
    }
    if (StringUtils.isNotEmpty(data.ipv6BlockRediIp) && (! InputValidator.isValidIpv6(data.ipv6BlockRediIp))) {
      logger.error("CDcP, Invalid IPv6 redirection IP!");
      return false;
    }
    if (! InputValidator.isValidDomain(data.loginDomain)) {
      logger.error("CDcP, Invalid login domain!");
      return false;
    }
    if (! InputValidator.isValidDomain(data.logoutDomain)) {
      logger.error("CDcP, Invalid logout domain!");
      return false;
    }
    if (StringUtils.isNotEmpty(data.syslogHost) && (! InputValidator.isValidIp(data.syslogHost))) {
      logger.error("CDcP, Invalid IP address for Syslog host!");
      return false;
    }
    // An empty syslog host passes the format check above, so this pairing check catches it. For
    // example, remoteLogging true with syslogHost "" is rejected here.
    if (data.remoteLogging && StringUtils.isEmpty(data.syslogHost)) {
      logger.error("CDcP, Remote logging option requires syslog host!");
      return false;
    }
    if (StringUtils.isNotEmpty(data.netflowIp) && (! InputValidator.isValidIp(data.netflowIp))) {
      logger.error("CDcP, Invalid router IP!");
      return false;
    }
    // Netflow uses the same rule: turning it on requires a router IP.
    if (data.useNetflow && StringUtils.isEmpty(data.netflowIp)) {
      logger.error("CDcP, Router IP missing!");
      return false;
    }
    if (! InputValidator.isValidDomain(data.adminDomain)) {
      logger.error("CDcP, Invalid admin domain!");
      return false;
    }

    return true;
  }

  /**
   * Flag columns are stored as strings and turned into booleans with str2bool. Language and date
   * format are not read from the table; they come from the local file after the database is
   * closed.
   */
  public ConfigData selectOne() {
    var data = new ConfigData();
    var db = DaoUtil.getDbConfig();
    var rs = db.queryRowSet("select * from config");

    data.blockRediIp = rs.getString("block_redi_ip");
    data.silentBlock = rs.str2bool("silent_block");
    data.rfBlockRediIp = rs.getString("rf_block_redi_ip");
    data.ipv6BlockRediIp = rs.getString("ipv6_block_redi_ip");
    data.enableLogin = rs.str2bool("enable_login");
    data.disableLoginRedirection = rs.str2bool("disable_login_redirection");
    data.loginDomain = rs.getString("login_domain");
    data.logoutDomain = rs.getString("logout_domain");
    data.loginSessionTtl = rs.getInt("login_session_ttl");

    data.syslogHost = rs.getString("syslog_host");
    data.syslogPort = rs.getInt("syslog_port");
    data.exportBlockedOnly = rs.str2bool("export_blocked_only");
    data.fromEachNode = rs.str2bool("from_each_node");
    data.syslogJson = rs.str2bool("syslog_json");
    data.remoteLogging = rs.str2bool("remote_logging");
    data.fileExport = rs.str2bool("file_export");

    data.netflowIp = rs.getString("netflow_ip");
    data.netflowPort = rs.getInt("netflow_port");
    data.useNetflow = rs.str2bool("use_netflow");

    data.adminDomain = rs.getString("admin_domain");
    data.bypassMsUpdate = rs.str2bool("bypass_ms_update");
    data.logRetentionDays = rs.getInt("log_retention_days");
    data.sslOnly = rs.str2bool("ssl_only");
    data.autoBackupDays = rs.getInt("auto_backup_days");
    data.agentPolicyUpdatePeriod = rs.getInt("agent_policy_update_period");
    data.aQueryOnly = rs.str2bool("a_query_only");
    data.disableVersionCheck = rs.str2bool("disable_version_check");
    data.webLoginLimit = rs.getInt("web_login_limit");
    rs.close();

    db.close();

    // gui_lang and date_display live only in this file, so update writes them here and not to the
    // table.
    var filemap = FileUtil.readConfigMap(AppPaths.localConfigFile);
    data.guiLang = StringUtils.toStr(filemap.get("gui_lang"));
    data.guiDateFormat = StringUtils.toStr(filemap.get("date_display"));
    return data;
  }

  /**
   * Reads only the four login-related columns, and reads them from the local database, not the
   * config database.
   */
  public ConfigData selectOneLocal() {
    var data = new ConfigData();
    var db = DaoUtil.getDbLocal();
    var rs = db.queryRowSet("select * from config");

    data.enableLogin = rs.str2bool("enable_login");
    data.loginDomain = rs.getString("login_domain");
    data.logoutDomain = rs.getString("logout_domain");
    data.disableLoginRedirection = rs.str2bool("disable_login_redirection");
    rs.close();

    db.close();

    return data;
  }

  public boolean update(ConfigData data) {
    // sanitize changes the caller's object in place, even when validation then fails. A failed
    // validation returns false before the database or file is touched.
    data.sanitize();

    if (! validate(data)) {
      return false;
    }

    var db = DaoUtil.getDbConfig();
    // The statement has no where clause, so it sets every row of config, which matches the
    // single-row reads above.
    var query = "update config set block_redi_ip = ?, silent_block = ?, rf_block_redi_ip = ?, ipv6_block_redi_ip = ?, enable_login = ?";
    query += ", disable_login_redirection = ?, login_domain = ?, logout_domain = ?, login_session_ttl = ?";
    query += ", syslog_host = ?, syslog_port = ?, export_blocked_only = ?, from_each_node = ?";
    query += ", syslog_json = ?, remote_logging = ?, file_export = ?";
    query += ", netflow_ip = ?, netflow_port = ?, use_netflow = ?";
    query += ", admin_domain = ?, bypass_ms_update = ?, log_retention_days = ?";
    query += ", ssl_only = ?, auto_backup_days = ?, agent_policy_update_period = ?";
    query += ", a_query_only = ?, disable_version_check = ?, web_login_limit = ?";

    // Values must follow the placeholder order of the query exactly. Flags go through bool2str,
    // giving the string form that selectOne reads back with str2bool.
    var params = new Object[] { data.blockRediIp, StringUtils.bool2str(data.silentBlock), data.rfBlockRediIp, data.ipv6BlockRediIp, StringUtils.bool2str(data.enableLogin)
      , StringUtils.bool2str(data.disableLoginRedirection), data.loginDomain, data.logoutDomain, data.loginSessionTtl
      , data.syslogHost, data.syslogPort, StringUtils.bool2str(data.exportBlockedOnly), StringUtils.bool2str(data.fromEachNode), StringUtils.bool2str(data.syslogJson)
      , StringUtils.bool2str(data.remoteLogging), StringUtils.bool2str(data.fileExport), data.netflowIp, data.netflowPort, StringUtils.bool2str(data.useNetflow)
      , data.adminDomain, StringUtils.bool2str(data.bypassMsUpdate), data.logRetentionDays, StringUtils.bool2str(data.sslOnly), data.autoBackupDays, data.agentPolicyUpdatePeriod
      , StringUtils.bool2str(data.aQueryOnly), StringUtils.bool2str(data.disableVersionCheck), data.webLoginLimit };

    // A database failure returns here, so the file keys, session cleanup and notification below do
    // not run.
    if (! db.updateThenClose(query, params)) {
      logger.error("DB error!");
      return false;
    }

    // An empty value keeps the stored file entry. A new language is also applied at once to the
    // running LangManager.
    if (StringUtils.isNotEmpty(data.guiLang)) {
      FileUtil.writeConfigValue(AppPaths.localConfigFile, "gui_lang", data.guiLang);
      LangManager.getInstance().setLang(data.guiLang);
    }
    if (StringUtils.isNotEmpty(data.guiDateFormat)) {
      FileUtil.writeConfigValue(AppPaths.localConfigFile, "date_display", data.guiDateFormat);
    }

    // login disabled: drop all existing IP sessions
    if (! data.enableLogin) {
      query = "delete from ip_session";
      // A fresh connection is opened because updateThenClose has already closed the earlier one.
      // An exception here is discarded and does not change the true result.
      try (var configDb = DaoUtil.getDbConfig()) {
        configDb.update(query);
      } catch (Exception ignored) { }
    }

    // Listeners are told only after the table and file writes have run.
    changeNotifier.notifyChange("config");

    return true;
  }

  /**
   * The archive name carries a yyyyMMddHHmmss timestamp of the current time. The method returns
   * only the file name, not the full path, or "" when the backup statement fails.
   */
  public String backup() {
    var filename = String.format("config-%s.zip", DateUtil.formatNow("yyyyMMddHHmmss"));
    var pathname = String.format("%s/%s", AppPaths.backupDir, filename);
    var query = String.format("backup to '%s'", pathname);
    if (! DaoUtil.getDbConfig().updateThenClose(query)) {
      logger.error("DB error!");
      return "";
    }
    return filename;
  }

  /**
   * Worked example: a diff of 90061 seconds gives day 1, remain 3661, hh 1 and mm 1, so the result
   * is "1 day 01:01". Leftover seconds are dropped. Any exception gives "0 day 00:00".
   */
  public String getUptimeInfo() {
    try (var db = DaoUtil.getDbConfig()) {
      int st = db.queryInt("select start_time from config");
      int diff = DateUtil.nowSeconds() - st;
      int day = diff / (24 * 60 * 60);
      int remain = diff % (24 * 60 * 60);
      int hh = remain / (60 * 60);
      int mm = remain % (60 * 60) / 60;
      String day_str = (day + " days");
      if (day == 1) {
        day_str = "1 day";
      }
      return String.format("%s %02d:%02d",  day_str, hh, mm);
    } catch (Exception e) {
      return "0 day 00:00";
    }
  }

  public List<String[]> getGuiLangList() {
    return UnivCache.getInstance().getGuiLangList();
  }

  /**
   * Each entry is {value, label}. The value is the token stored under date_display, and the label
   * shows a sample date in that order.
   */
  public List<String[]> getGuiDateFormatList() {
    List<String[]> ret = new ArrayList<>();
    ret.add(new String[]{"y-m-d", "y-m-d, ex) 2021-01-31"});
    ret.add(new String[]{"y/m/d", "y/m/d, ex) 2021/01/31"});
    ret.add(new String[]{"d/m/y", "d/m/y, ex) 31/01/2021"});
    ret.add(new String[]{"d.m.y", "d.m.y, ex) 31.01.2021"});
    ret.add(new String[]{"m/d/y", "m/d/y, ex) 01/31/2021"});
    ret.add(new String[]{"m.d.y", "m.d.y, ex) 01.31.2021"});
    return ret;
  }

}
