/*
 * Manages whitelist domain entries and the policies linked to each through wh_policy. Lists and
 * counts use the inherited searchOption, limit and page, and always exclude rows whose system_flag
 * is 'TRUE'. Each successful insert, update or delete ends by sending "whitelist" to the
 * reclassify service; insert and delete first call DaoUtil.deleteOrphan. CSV export builds on
 * selectList, and import feeds each row through insert, so import gets the same validation,
 * duplicate check and size cap.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import nxd.data.WhitelistData;
import nxd.util.CsvFile;
import admin.AppPaths;
import dbutil.lib.Database;
import dbutil.lib.InputValidator;
import dbutil.lib.RowSet;
import dbutil.lib.StringUtils;

public class WhitelistDomainDao extends FirstDao {

  /**
   * The keyword is matched with LIKE against both domain and description, and buildWhereClause
   * joins the two conditions with OR.
   */
  public void addKw(String kw) {
    // search-optionに 1つでもkwが登録されていれば return
    if (searchOption.size() > 0) {
      return;
    }
    searchOption.addKw("domain", kw, SearchOption.LIKE);
    searchOption.addKw("description", kw, SearchOption.LIKE);
  }

  private String buildWhereClause() {
    String whereClause = searchOption.toSql(SearchOption.OR);
    if (StringUtils.isEmpty(whereClause)) {
      return " where system_flag = 'FALSE'";
    } else {
      // The parentheses keep the OR-joined keyword conditions from escaping the system_flag
      // filter.
      return " where system_flag = 'FALSE' and ("
          + whereClause + ")";
    }
  }

  public int selectCount() {
    String sql = "select count(*) from whitelist";
    // Uses the same where clause as selectList, so the count matches the filtered list that is
    // paged.
    String where = buildWhereClause();
    Database dbConfig = DaoUtil.getDbConfig();
    int cnt = dbConfig.queryInt(sql + where);
    dbConfig.close();
    return cnt;
  }

  private boolean isSystemEntry(int id) {
    String sql = "select count(*) from whitelist where id = ?"
        + " and system_flag = 'TRUE'";
    Object[] vars = {id};
    Database dbConfig = DaoUtil.getDbConfig();
    int cnt = dbConfig.queryInt(sql, vars);
    dbConfig.close();
    return cnt > 0;
  }

  public boolean delete(int id) {
    // System entries can never be deleted through this method.
    if (isSystemEntry(id)) {
      logger.error("WDDd, You can't delete a system data!");
      return false;
    }
    String sql = "delete from whitelist where id = ?";
    Object[] vars = {id};
    Database dbConfig = DaoUtil.getDbConfig();
    if (!dbConfig.updateThenClose(sql, vars)) {
      logger.error("DB error!");
      return false;
    }
    // The notice is sent only after both the delete and the orphan cleanup succeed.
    if (!DaoUtil.deleteOrphan()) {
      logger.error("DB error!");
      return false;
    }
    reclassifyService.send("whitelist");
    return true;
  }

  /**
   * The flag columns hold strings that toBoolean converts; each row also costs a separate lookup
   * for its policy map.
   */
  public WhitelistData fillData(RowSet rs) {
    WhitelistData data = new WhitelistData();
    data.id = rs.getInt("id");
    data.domain = rs.getString("domain");
    data.description = rs.getString("description");
    data.bypassAuth = StringUtils.toBoolean(rs.getString("bypass_auth"));
    data.bypassFilter = StringUtils.toBoolean(rs.getString("bypass_filter"));
    data.bypassLog = StringUtils.toBoolean(rs.getString("bypass_log"));
    data.adminBlock = StringUtils.toBoolean(rs.getString("admin_block"));
    data.dropPacket = StringUtils.toBoolean(rs.getString("drop_packet"));
    data.appliedPolicyMap = DaoUtil.getAppliedPolicyMap(data.id, false);
    return data;
  }

  public List<WhitelistData> selectList() {
    String where = buildWhereClause();
    // The offset comes from the inherited limit and page, and both go into the "limit offset,
    // count" clause.
    int from = StringUtils.calcOffset(limit, page);
    List<WhitelistData> result = new ArrayList<>();
    String sql = "select * from whitelist" + where;
    // Sorting by lowercased domain, with id breaking ties, keeps page contents stable between
    // requests.
    sql += String.format(" order by lower(domain), id limit %s, %s", from, limit);
    try (Database dbConfig = DaoUtil.getDbConfig()) {
      try (RowSet rs = dbConfig.openRowSet(sql)) {
        while (rs.next()) {
          WhitelistData data = fillData(rs);
          result.add(data);
        }
      }
    }
    return result;
  }

  private boolean checkParam(WhitelistData data) {
    // Format is checked before duplicates, so an invalid domain is reported as invalid, not as a
    // duplicate.
    if (!InputValidator.isValidWhitelistDomain(data.domain)) {
      logger.error("WhitelistDomainDao.checkParam, Invalid domain!");
      return false;
    }
    if (ParamTest.isDupWhitelistDomain(data.domain)) {
      logger.error("WhitelistDomainDao, Duplicated domain!");
      return false;
    }
    return true;
  }

  public boolean insert(WhitelistData data) {
    data.sanitize();
    if (!checkParam(data)) {
      return false;
    }

    try (Database dbConfig = DaoUtil.getDbConfig()) {
      int cnt = dbConfig.queryInt("select count(*) from whitelist");
      // The cap counts every row, system entries included, and refuses the insert once the table
      // has more than 100000 rows.
      if (cnt > 100000) {
        logger.info("WhitelistDomainDao.insert, Too many domains,"
            + " cnt = {}.", cnt);
        return false;
      }

      String sql = "insert into whitelist("
          + "domain, description,"
          + " bypass_auth, bypass_filter, bypass_log,"
          + " admin_block, drop_packet) values(?, ?, ?, ?, ?, ?, ?)";
      Object[] vars = {
        data.domain, data.description,
        StringUtils.toFlag(data.bypassAuth), StringUtils.toFlag(data.bypassFilter),
        StringUtils.toFlag(data.bypassLog), StringUtils.toFlag(data.adminBlock),
        StringUtils.toFlag(data.dropPacket)
      };
      // Any exception inside this try block is caught below and turns into a false result.
      dbConfig.updateOrFail(sql, vars);

      // The new row is read back by domain to learn its id for the wh_policy links.
      WhitelistData inserted = selectOneByDomain(data.domain);
      // Policies are linked only when an array was supplied and the row could be read back.
      if (data.appliedPolicyArr != null && inserted != null) {
        for (String policyId : data.appliedPolicyArr) {
          sql = "insert into wh_policy(wh_id, policy_id) values(?, ?)";
          vars = new Object[2];
          vars[0] = inserted.id;
          vars[1] = policyId;
          dbConfig.updateOrFail(sql, vars);
        }
      }
    } catch (Exception ex) {
      logger.error("WhitelistDomainDao.insert, " + ex.toString());
      return false;
    }
    if (!DaoUtil.deleteOrphan()) {
      logger.error("WhitelistDomainDao.insert, DB error!");
      return false;
    }
    reclassifyService.send("whitelist");
    return true;
  }

  private WhitelistData selectOneByQuery(String sql, Object[] vars) {
    Database dbConfig = DaoUtil.getDbConfig();
    RowSet rs = dbConfig.queryRowSet(sql, vars);
    // No match gives null; otherwise only the row the RowSet is positioned on is used.
    if (rs == null) {
      dbConfig.close();
      return null;
    }
    WhitelistData data = fillData(rs);
    rs.close();
    dbConfig.close();
    return data;
  }

  public WhitelistData selectOne(int id) {
    String sql = "select * from whitelist where id = ?";
    Object[] vars = {id};
    return selectOneByQuery(sql, vars);
  }

  public WhitelistData selectOneByDomain(String domain) {
    String sql = "select * from whitelist where domain = ?";
    Object[] vars = {domain};
    return selectOneByQuery(sql, vars);
  }

  public boolean hasDomainAlready(String domain) {
    WhitelistData data = selectOneByDomain(domain);
    return (null == data) ? false : true;
  }

  public boolean update(WhitelistData data) {
    data.sanitize();

    // The domain is not updated; only the description and the flags of the row with data.id
    // change.
    Database dbConfig = DaoUtil.getDbConfig();
    try {
      String sql = "update whitelist set"
          + " description = ?,"
          + " bypass_auth = ?, bypass_filter = ?, bypass_log = ?,"
          + " admin_block = ?, drop_packet = ?"
          + " where id = ?";
      Object[] vars = {
        data.description,
        StringUtils.toFlag(data.bypassAuth), StringUtils.toFlag(data.bypassFilter),
        StringUtils.toFlag(data.bypassLog), StringUtils.toFlag(data.adminBlock),
        StringUtils.toFlag(data.dropPacket), data.id
      };
      dbConfig.updateOrFail(sql, vars);

      // The policy links are replaced as a whole: all existing rows for this id are deleted, then
      // the array is inserted again.
      sql = "delete from wh_policy where wh_id = ?";
      vars = new Object[1];
      vars[0] = data.id;
      dbConfig.updateOrFail(sql, vars);

      if (data.appliedPolicyArr != null) {
        for (String policyId : data.appliedPolicyArr) {
          sql = "insert into wh_policy(wh_id, policy_id) values(?, ?)";
          vars = new Object[2];
          vars[0] = data.id;
          vars[1] = policyId;
          dbConfig.updateOrFail(sql, vars);
        }
      }
    } catch (Exception ex) {
      logger.error("DB error!");
      return false;
    } finally {
      // The connection is closed on both success and failure, and the notice is sent only when
      // every statement succeeded.
      dbConfig.close();
    }
    reclassifyService.send("whitelist");
    return true;
  }

  public boolean writeCsvFile(String fname) {
    List<Object[]> rows = new ArrayList<>();
    Object[] hdLine = new Object[8];
    hdLine[0] = "Domain";
    hdLine[1] = "Description";
    hdLine[2] = "Bypass-Auth";
    hdLine[3] = "Bypass-Filter";
    hdLine[4] = "Bypass-Log";
    hdLine[5] = "Adming Block";
    hdLine[6] = "Drop Packet";
    hdLine[7] = "Applied Policies";
    rows.add(hdLine);
    // Exports only what selectList returns, so the current search, page and limit decide which
    // rows go into the file.
    List<WhitelistData> list = selectList();
    for (WhitelistData data : list) {
      Object[] line = new Object[9];
      line[0] = data.domain;
      line[1] = data.description;
      line[2] = StringUtils.toFlag(data.bypassAuth);
      line[3] = StringUtils.toFlag(data.bypassFilter);
      line[4] = StringUtils.toFlag(data.bypassLog);
      line[5] = StringUtils.toFlag(data.adminBlock);
      line[6] = StringUtils.toFlag(data.dropPacket);
      // Policy ids from the map keys are joined with commas into one cell, which importFile splits
      // again.
      line[7] = data.appliedPolicyMap.keySet().stream().map(String::valueOf)
          .collect(Collectors.joining(","));
      rows.add(line);
    }
    return CsvFile.write(AppPaths.exportDir + "/" + fname, rows);
  }

  public int importFile(String fname) {
    int cnt = 0;
    List<Object[]> list = null;
    try {
      list = CsvFile.read(fname);
    } catch (Exception ex) {
      // A read failure is only logged and leaves list null, so the method returns 0.
      logger.info("WhitelistDomainDao.importFile, {}", ex.toString());
    }
    if (list == null) {
      return cnt;
    }

    // The first row is skipped as the header; columns are read in the order writeCsvFile writes
    // them.
    for (Object[] row : list.stream().skip(1).toList()) {
      WhitelistData data = new WhitelistData();
      data.domain = row[0].toString();
      data.description = row[1].toString();
      data.bypassAuth = StringUtils.toBoolean(row[2]);
      data.bypassFilter = StringUtils.toBoolean(row[3]);
      data.bypassLog = StringUtils.toBoolean(row[4]);
      data.adminBlock = StringUtils.toBoolean(row[5]);
      data.dropPacket = StringUtils.toBoolean(row[6]);
      data.appliedPolicyArr = row[7].toString().split(",");
      // Rows that insert rejects, such as invalid, duplicate or over-cap domains, are skipped and
      // not counted.
      if (insert(data)) {
        cnt++;
      }
    }
    if (cnt > 0) {
      logger.info("WhitelistDomainDao.importFile, Added data = {}", cnt);
    }
    return cnt;
  }
}
