/*
 * Reads and writes sub-administrator accounts in the sub_admin table of the config database,
 * including per-area permission flags and password hashes. insert and update first sanitize the
 * data and then validate it. Before writing, they hash any plain password; a value already in
 * hashed form is stored as given. Single-row reads share selectOneWhere and mapRow, and isAdminPw
 * checks a password against one account's stored hash. A successful updateAdminPw also invalidates
 * the admin entry of the config cache.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import nxd.data.SubAdminData;
import dbutil.lib.Database;
import dbutil.lib.RowSet;
import dbutil.lib.StringUtils;
import nxd.util.PasswordHash;
import nxd.util.TokenGenerator;

public class SubAdminDao extends FirstDao 
{
  /**
   * Copies one row into a SubAdminData, including the stored password hash and eleven permission
   * flags. The row set must already point at a row.
   */
  private SubAdminData mapRow(RowSet rs)
{
    SubAdminData row = new SubAdminData();

    row.id = rs.getInt("id");
    row.name = rs.getString("name");
    row.passwd = rs.getString("passwd");
    row.description = rs.getString("description");
    row.permDns = rs.getBoolean("perm_dns");
    row.permDhcp = rs.getBoolean("perm_dhcp");
    row.permUser = rs.getBoolean("perm_user");
    row.permPolicy = rs.getBoolean("perm_policy");
    row.permCategory = rs.getBoolean("perm_category");
    row.permClassifier = rs.getBoolean("perm_classifier");
    row.permWhitelist = rs.getBoolean("perm_whitelist");
    row.permLogging = rs.getBoolean("perm_logging");
    row.permReport = rs.getBoolean("perm_report");
    row.permDashboard = rs.getBoolean("perm_dashboard");
    row.permSystem = rs.getBoolean("perm_system");
    
    return row;
  }
  
  public List<SubAdminData> selectList() {
    List<SubAdminData> list = new ArrayList<>();
    // Sorting by the lowercased name makes the listing order ignore case.
    String sSql = "select * from sub_admin order by lower(name)";
    Database db = DaoUtil.getDbConfig();
    RowSet rs = db.openRowSet(sSql);
    while(rs.next()) 
{
      list.add(mapRow(rs));
    }
    rs.close();
    db.close();
    
    return list;
  }
  
  public boolean delete(int id) 
  {
    try(Database db = DaoUtil.getDbConfig()) 
    {
      String sql = "delete from sub_admin where id = ?";
      db.update(sql, new Object[] {
          id  
      });
      // True only means no exception was thrown.
      return true;
    } catch(Exception e) 
{
      logger.error("DB error!");
      return false;
    }
    
  }
  
  private boolean checkPasswordParam(SubAdminData data) 
{
    // 비어 있거나 이미 해시된 값이면 검사하지 않는다
    if(StringUtils.isEmpty(data.passwd) 
      || StringUtils.isHashed(data.passwd)) 
{
      return true;
    }
    
    if(!ParamTest.isValidPasswdLen(data.passwd)) 
{
      logger.error("SubAdminDao.checkParam, {}", ParamTest.ERR_PASSWD_LEN);
      return false;
    }
    
    if(!ParamTest.isValidPasswdChar(data.passwd)) 
{
      logger.error("SubAdminDao.checkParam, {}", "Only ASCII character allowed in password.");
      return false;
    }

    return true;
  }
  
  private boolean checkInsertParam(SubAdminData data) 
{
    if(!checkPasswordParam(data)) 
{
      return false;
    }

    if(!ParamTest.isValidNameLen(data.name)) 
{
      logger.error("SubAdminDao.checkParamInsert, {}", ParamTest.ERR_NAME_LEN);
      return false;
    }
    
    if(!ParamTest.isValidUsernameChar(data.name)) 
{
      logger.error("SubAdminDao.checkParamInsert, {}", "Only alphabet, number, [-_] allowed in name.");
      return false;
    }
    
    // Names must be unique. isDupSubAdmin is consulted only after the length and character checks
    // pass.
    if(ParamTest.isDupSubAdmin(data.name)) 
{
      logger.error("SubAdminDao.checkParamInsert, admin already exists!");
      return false;
    }
    
    return true;
  }
  
  private boolean checkUpdateParam(SubAdminData data) 
{
    // Updates never write the name, so only the password is validated.
    return checkPasswordParam(data);
  }
  
  public boolean insert(SubAdminData data) {
    data.sanitize();
    
    if(!checkInsertParam(data)) 
{
      return false;
    }
    
    // without a chosen password the new sub-admin gets a random one
    if(StringUtils.isEmpty(data.passwd)) 
{
      // The length argument is 8 * 2, which is 16. The random value is then hashed below like any
      // plain password.
      data.passwd = TokenGenerator.randomString(8 * 2);
    }
    if(!StringUtils.isHashed(data.passwd)) 
{
      data.passwd = PasswordHash.hash(data.passwd);
    }
    
    // Only name, password and description are written. Permission columns are not set here and are
    // changed only through update.
    String sSql
      = "insert into sub_admin(name, passwd, description)"
      + " values(?, ?, ?)";
    Database db = DaoUtil.getDbConfig();
    boolean result = db.updateThenClose(sSql, new Object[] {
       data.name
      ,data.passwd
      ,data.description
    });
    // A false result from updateThenClose is logged and turned into a false return.
    if(!result) 
{
      logger.error("DB error!");
      return false;
    }
    
    return true;
  }
  
  private SubAdminData selectOneWhere(String sql, Object[] params) 
{
    Database db = DaoUtil.getDbConfig();
    
    RowSet  rs = db.queryRowSet(sql, params);
    // When there is no row set, the connection is still closed before null is returned.
    if(rs == null) 
{
      db.close();
      return null;
    }
    
    SubAdminData row = mapRow(rs);
    rs.close();
    
    db.close();
    
    return row;
  }
  
  public SubAdminData selectOne(int id) 
{
    return selectOneWhere(
        "select * from sub_admin where id = ?", 
        new Object[] { id });
  }
  
  public SubAdminData selectOneByName(String name) 
{
    return selectOneWhere(
        "select * from sub_admin where name = ?",
        new Object[] { name });
  }
  
  public boolean update(SubAdminData data) 
{
    data.sanitize();
    
    if(!checkUpdateParam(data)) 
{
      return false;
    }
    
    // Only a non-empty plain value is hashed. Empty or already hashed values pass to the passwd
    // column unchanged.
    if(!StringUtils.isEmpty(data.passwd) 
      && !StringUtils.isHashed(data.passwd)) 
{
      data.passwd = PasswordHash.hash(data.passwd);
    }

    Database db = DaoUtil.getDbConfig();
    
    // Every permission flag is overwritten, so the caller must send the full set and not only the
    // flags that changed.
    String sSql
      = "update sub_admin set passwd = ?, description = ?"
      + ", perm_dns = ?, perm_dhcp = ?, perm_user = ?, perm_policy = ?, perm_category = ?";
    sSql += ", perm_classifier = ?, perm_whitelist = ?, perm_logging = ?, perm_report = ?";
    sSql += ", perm_dashboard = ?, perm_system = ?";
    
    sSql += " where id = ?";
    
    try 
{
      db.updateOrFail(sSql, new Object[] {
         data.passwd
        ,data.description
        ,data.permDns
        ,data.permDhcp
        ,data.permUser
        ,data.permPolicy
        ,data.permCategory
        ,data.permClassifier
        ,data.permWhitelist
        ,data.permLogging
        ,data.permReport
        ,data.permDashboard
        ,data.permSystem
        ,data.id
      });
    } catch(Exception e) {
      logger.error("DB error! - " + e.toString());
      return false;
    } finally {
      // The finally block closes the connection on both the success path and the failure path.
      db.close();
    }
    
    return true;
  }
  
  
  private boolean checkPasswd(String passwd) 
{
    if(!ParamTest.isValidPasswdLen(passwd)) 
{
      logger.error("SubAdmin.checkPasswd, {}", ParamTest.ERR_PASSWD_LEN);
      return false;
    }
    
    if(!ParamTest.isValidPasswdChar(passwd)) 
{
      logger.error("SubAdmin.checkPasswd, {}", "Only ASCII character allowed in password.");
      return false;
    }
    
    return true;
  }
  
  public boolean updateAdminPw(String passwd, int id) 
{
    // The password must pass the length and character rules here. Unlike checkPasswordParam, there
    // is no exemption for empty or hashed input.
    if(!checkPasswd(passwd)) 
{
      return false;
    }
    
    Database db = DaoUtil.getDbConfig();
    
    String sql = "update sub_admin set passwd = ? where id = ?";
    boolean result = db.updateThenClose(sql, new Object[] {
       PasswordHash.hash(passwd)    
      ,id
    });
    if(!result) 
{
      logger.error("DB error!");
      return false;
    }
   
    // Drops the cached admin entry only after a successful write, because a failed write returns
    // before this line.
    configCache.invalidate("admin");
    
    return true;
  }
  
  public boolean isAdminPw(String passwd, int id) 
{
    SubAdminData row = selectOne(id);
    // Compares the given plain password with the stored hash through PasswordHash.matches.
    return PasswordHash.matches(passwd, row.passwd);
  }
  
}
