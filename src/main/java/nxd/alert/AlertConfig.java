/*
 * Holds the alert-email settings as one shared object: SMTP server details, admin recipients, the
 * report period, the category filter and one receive switch per block reason. load copies the
 * first row of the alert table from the config database into the public fields, and isConfigured
 * says whether enough is set to send mail. Until load runs the fields keep their defaults, so
 * every recvAlert* switch starts true and the strings start empty.
 */
package nxd.alert;

import java.util.BitSet;

import admin.DbPool;
import dbutil.lib.Database;
import dbutil.lib.RowSet;
import dbutil.lib.StringUtils;

public class AlertConfig
{
  /**
   * Created on the first getInstance call and returned by every later one.
   */
  private static AlertConfig instance = null;

  public String adminEmail = "";
  public String adminCc = "";

  public String smtpHost = "";
  public int smtpPort = 0;
  /**
   * Compared with the ENC_* constants below: 0 none, 1 SSL, 2 STARTTLS.
   */
  public int smtpEncType = 0;
  public String smtpUser = "";
  public String smtpPasswd = "";

  /**
   * AlertManager uses this both to size the access-violation window and as a minute divisor for
   * when to send it; 0 turns that report off.
   */
  public int period = 0;
  public boolean systemOnly = false;
  /**
   * Category ids that count for category-block alerts; AlertManager checks it only when
   * alertCategoryAll is false, and it stays null until load runs.
   */
  public BitSet alertCategories = null;
  public boolean alertCategoryAll = false;

  public static final int ENC_NONE = 0;
  public static final int ENC_SSL = 1;
  public static final int ENC_STARTTLS = 2;

  public boolean recvAlertAdminBlock = true;
  public boolean recvAlertCategoryBlock = true;
  public boolean recvAlertUnclassified = true;
  public boolean recvAlertCnameCloaking = true;
  public boolean recvAlertScreenTime = true;
  public boolean recvAlertDataCap = true;
  public boolean recvAlertBlockTime = true;
  public boolean recvAlertSystemBlock = true;
  public boolean recvAlertOtherReasons = true;



  /**
   * Private so that getInstance is the only way to get the object.
   */
  private AlertConfig() { }

  public static AlertConfig getInstance()
  {
    if (instance == null)
      instance = new AlertConfig();
    return instance;
  }


  /**
   * True only when both an SMTP host and an admin address are set; port, credentials and
   * encryption are not checked here.
   */
  public boolean isConfigured()
  {
    return StringUtils.isNotEmpty(smtpHost) && StringUtils.isNotEmpty(adminEmail);
  }


  /**
   * Assigns every settings field from the first row of the alert table; try-with-resources closes
   * the row set and database handle even when a read throws.
   */
  public void load()
  {
    String sql = "select * from alert limit 1";
    try (Database db = DbPool.getInstance().getConfigDb();
    RowSet rs = db.queryRowSet(sql))
    {
      adminEmail = rs.getString("admin_email");
      adminCc = rs.getString("admin_cc");
      smtpHost = rs.getString("smtp_host");
      smtpPort = rs.getInt("smtp_port");
      smtpEncType = rs.getInt("smtp_enc_type");
      smtpUser = rs.getString("smtp_user");
      smtpPasswd = rs.getString("smtp_passwd");

      period = rs.getInt("period");
      systemOnly = rs.str2bool("system_only");

      recvAlertAdminBlock = rs.str2bool("recv_alert_admin_block");
      recvAlertCategoryBlock = rs.str2bool("recv_alert_category_block");
      recvAlertUnclassified = rs.str2bool("recv_alert_unclassified");
      recvAlertCnameCloaking = rs.str2bool("recv_alert_cname_cloaking");
      recvAlertScreenTime = rs.str2bool("recv_alert_screen_time");
      recvAlertDataCap = rs.str2bool("recv_alert_data_cap");
      recvAlertBlockTime = rs.str2bool("recv_alert_block_time");
      recvAlertSystemBlock = rs.str2bool("recv_alert_system_block");
      recvAlertOtherReasons = rs.str2bool("recv_alert_other_reasons");

      String cats = rs.getString("alert_category");
      // "ALL" sets the all-categories flag; a list of ids clears it.
      alertCategoryAll = cats.equals("ALL");
      // A fresh BitSet replaces the old one, so ids removed from the setting stop matching after a
      // reload; for example "3,17" sets bits 3 and 17.
      alertCategories = new BitSet();
      for (String cat: cats.split(","))
      {
        alertCategories.set(StringUtils.toInt(cat));
      }
    }
  }


  @Override
  public String toString()
  {
    return
     "ConfigAlert{" + "adminEmail=" + adminEmail + ", adminCc=" + adminCc +
     ", smtpHost=" + smtpHost + ", smtpPort=" + smtpPort +
     ", smtpEncType=" + smtpEncType + ", smtpUser=" + smtpUser +
     ", smtpPasswd=" + smtpPasswd + ", period=" + period +
     ", systemOnly=" + systemOnly + ", alertCategory=" + alertCategories +
     ", alertCategoryAll=" + alertCategoryAll + ", recvAlertAdminBlock=" + recvAlertAdminBlock +
     ", recvAlertCategoryBlock=" + recvAlertCategoryBlock + ", recvAlertUnclassified=" + recvAlertUnclassified +
     ", recvAlertCnameCloaking=" + recvAlertCnameCloaking + ", recvAlertScreenTime=" + recvAlertScreenTime +
     ", recvAlertDataCap=" + recvAlertDataCap + ", recvAlertBlockTime=" + recvAlertBlockTime +
     ", recvAlertSystemBlock=" + recvAlertSystemBlock + ", recvAlertOtherReasons=" + recvAlertOtherReasons + '}';
  }
}
