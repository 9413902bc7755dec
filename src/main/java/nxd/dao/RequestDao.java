/*
 * Searches request log entries in the traffic database by a time window and optional filters. It
 * returns a page of rows, a total count, or a CSV file of the current page. The public filter
 * fields are set first. The first query then runs buildSearch, which rewrites stime and etime to
 * yyyyMMddHHmm, fills the shared searchOption and records whether any text filter was given. While
 * searchOption holds terms, buildSearch leaves it unchanged. Counts without text filters are taken
 * from a per-minute aggregate table instead of the log itself.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import admin.AppPaths;
import admin.DbPool;
import nxd.data.RequestData;
import dbutil.lib.Database;
import dbutil.lib.DateUtil;
import dbutil.lib.FileUtil;
import dbutil.lib.RowSet;
import dbutil.lib.StringUtils;
import nxd.util.DateFormatter;

public class RequestDao extends FirstDao {

  /**
   * Window bounds, accepted in display or slash form. The first query rewrites them in place as
   * plain digit strings.
   */
  public String stime = "";
  public String etime = "";
  public String domain = "";
  public String user = "";
  public String grp = "";
  public String cltIp = "";
  public String policy = "";
  public String category = "";
  public boolean blockFlag = false;
  
  // 도메인/사용자 등 검색 조건이 하나라도 있으면 true
  // (없으면 집계 테이블에서 카운트한다)
  private boolean _selectCell = false;
  
  /**
   * Returns stime as yyyy/MM/dd HH:mm by parsing it as yyyyMMddHHmm. An empty value, or one that
   * already contains a slash, is returned unchanged.
   */
  public String getStimeOld() {
    String sO = stime;
    if(!StringUtils.isEmpty(stime)
      && !stime.contains("/"))
    { 
      sO = DateUtil.convertFormat("yyyyMMddHHmm", "yyyy/MM/dd HH:mm", stime);
    }
    return sO;
  }
  
  public String getEtimeOld() {
    String sO = etime;
    if(!StringUtils.isEmpty(etime)
      && !etime.contains("/"))
    { 
      sO = DateUtil.convertFormat("yyyyMMddHHmm", "yyyy/MM/dd HH:mm", etime);
    }
    return sO;
  }
  
  /**
   * A non-empty stime goes through DateFormatter.toDisplayTime for display; an empty one stays
   * empty.
   */
  public String getStime() {
    String sO = stime;
    if(!StringUtils.isEmpty(stime)) {
      sO = DateFormatter.toDisplayTime(stime);
    }
    return sO;
  }
  
  public String getEtime() {
    String sO = etime;
    if(!StringUtils.isEmpty(etime)) {
      sO = DateFormatter.toDisplayTime(etime);
    }
    return sO;
  }
  
  private void buildSearch() {
    // Only the first call builds the search. Once searchOption holds terms, stime, etime and
    // _selectCell are not touched again.
    if(searchOption.size() > 0) return;
    
    //----------------------------------------------
    // 초기 입력 상태
    //----------------------------------------------
    //
    // 시간 값이 없으면 현재시간 - 2시간 조회
    
    // -----
    // * stime / etime 조작은 반드시 "searchOption이 없을 때만 가능함"
    // * 모두 yyyyMMddHHmm으로 통일하여 진행
    stime = DateFormatter.fromDisplayTime(stime);
    etime = DateFormatter.fromDisplayTime(etime);
    // Removing every non-digit turns any display or slash form into plain digits. That is the form
    // the ctime column is compared against.
    stime = stime.replaceAll("\\D", "");
    etime = etime.replaceAll("\\D", "");

    // 시간 기본값 처리
    if(StringUtils.isEmpty(stime) || StringUtils.isEmpty(etime)) {
      // If either bound is missing, both are replaced, so a lone start time is discarded. The
      // offset -60*60*2 is -7200, which is two hours counted in seconds.
      stime = DateUtil.formatOffset("yyyyMMddHHmm", -60*60*2);
      etime = DateUtil.formatNow("yyyyMMddHHmm");
    }
    
    //-------------------------------------------------------------------
    // searchOption build
    //-------------------------------------------------------------------
    searchOption.addKw("ctime", stime, SearchOption.GT);
    searchOption.addKw("ctime", etime, SearchOption.LE);
    
    if(!StringUtils.isEmpty(domain)) {
      searchOption.addKw("domain", domain, SearchOption.LIKE);
      _selectCell = true;
    }
    if(!StringUtils.isEmpty(user)) {
      searchOption.addKw("request.user", user, SearchOption.LIKE);
      _selectCell = true;
    }
    if(!StringUtils.isEmpty(grp)) {
      searchOption.addKw("grp", grp, SearchOption.LIKE);
      _selectCell = true;
    }
    if(!StringUtils.isEmpty(cltIp)) {
      searchOption.addKw("clt_ip", cltIp, SearchOption.LIKE);
      _selectCell = true;
    }
    if(!StringUtils.isEmpty(policy)) {
      searchOption.addKw("policy", policy, SearchOption.LIKE);
      _selectCell = true;
    }
    if(!StringUtils.isEmpty(category)) {
      searchOption.addKw("category", category, SearchOption.LIKE);
      _selectCell = true;
    }
    
    // block checkbox (off일 경우 무시한다)
    if(blockFlag == true) {
      // The int overload stores this as block_flag = '1'. It narrows the rows but leaves
      // _selectCell false, so the count still comes from the aggregate table's block_cnt.
      searchOption.addKw("block_flag", 1);
      
      // block일 경우 select_cell 상태가 되지 않습니다!
    }
    
  }
  
  private String buildWhere() {
    buildSearch();
    
    String sWhere = searchOption.toSql(SearchOption.AND);
    
    if(StringUtils.isEmpty(sWhere)) return "";
    
    // The leading " and " requires the DbPool base SQL to already end inside a where clause.
    return " and " + sWhere;
  }
  
  private String buildSelectSql() {
    // blockFlag picks the blocked-request base query. Both variants receive the same where terms.
    if(blockFlag) {
      return DbPool.getBlockSelectSql() + buildWhere();
    } else {
      return DbPool.getRequestSelectSql() + buildWhere();
    }
  }
  
  private String buildCountSql() {
    if(blockFlag) {
      return DbPool.getBlockCountSql() + buildWhere();
    } else {
      return DbPool.getRequestCountSql() + buildWhere();
    }
  }
  
  /**
   * 검색 조건이 없을 때 분 단위 집계 테이블에서 전체 카운트를 구한다.
   */
  private int sumCount() {
    // Both bounds use the same > and <= tests as the detailed query, so both count paths cover the
    // same minutes.
    String sSql = "select sum(req_cnt) from request_count_1m where ctime > ? and ctime <= ?";
    if(blockFlag) {
      sSql = "select sum(block_cnt) from request_count_1m where ctime > ? and ctime <= ?";
    }
    
    Database db = DaoUtil.getDbTraffic();
    int count = db.queryInt(sSql, new Object[] {
      stime
      , etime
    });
    db.close();
    return count;
  }
  
  //--------------------------------------------------------------------
  
  public int selectCount() {
    // Building the count SQL first runs buildSearch, which sets _selectCell and normalizes stime
    // and etime. The check and sumCount below depend on that, so this line must stay first.
    String sSql =  buildCountSql();
    if(!this._selectCell) {
      return sumCount();
    } else {
      Database db = DaoUtil.getDbTraffic();
      int count = db.queryInt(sSql);
      db.close();
      return count;
    }
  }
  
  public List<RequestData> selectList() {
    // The offset comes from limit and page through StringUtils.getOffset. The order by id desc
    // puts the newest rows first.
    int from = StringUtils.getOffset(limit, page);

    List<RequestData> list = new ArrayList<>();
    Database db = DaoUtil.getDbTraffic();
    String sSql =  buildSelectSql();
    
    sSql += String.format(" order by id desc limit %s, %s", from, limit);
    
    RowSet rs = db.openRowSet(sSql);
    while(rs.next()) {
      RequestData row = new RequestData();
      
      row.ctime = rs.getString("ctime");
      row.blockFlag = rs.getInt("block_flag");
      row.reasonId = rs.getInt("reason_id");
      row.domain = rs.getString("domain");
      row.cltIp = rs.getString("clt_ip");
      row.user = rs.getString("user");
      row.policy = rs.getString("policy");
      row.grp = rs.getString("grp");
      row.category = rs.getString("category");
      row.cnt = rs.getInt("cnt");
      row.type = rs.getInt("type");
      row.detail = rs.getString("detail");
      
      list.add(row);
    }
    rs.close();
    db.close();
    
    return list;
  }
  
  public boolean writeCsvFile(String sCsv) {
    String LN = "\r\n";
    
    List<String[]> rows = new ArrayList<>();
    
    // Only the page selected by limit and page is exported, not every matching row.
    List<RequestData> dataSet = selectList();
    for(RequestData o : dataSet) {
      String[] a = {
        DateUtil.convertFormat("yyyyMMddHHmm", DateFormatter.getDisplayFormat(true), o.ctime)
        , o.blockFlag == 1 ? "Y" : "N"
        , o.cnt + ""
        , o.getTypeCode()
        , o.domain
        , o.user
        , o.cltIp
        , o.grp
        , o.policy
        , o.category
        , o.getReason()
      };
      rows.add(a);
    }    
    
    StringBuilder sb = new StringBuilder();
    
    for(String[] a : rows) {
      for(int i = 0; i < a.length; i++) {
        // Quotes are doubled, and the field is wrapped in quotes when it contains a comma or a
        // quote. For example, a"b,c becomes "a""b,c".
        String s = a[i].replace("\"", "\"\"");
        if(s.indexOf(',') > -1 || s.indexOf('"') > -1) {
          s = '"' + s + '"';
        }
        
        if(i > 0) {
          sb.append(',');
        }
        sb.append(s);
      }
      sb.append(LN);
    }
    
    // The header order must match the order of the fields in the arrays built above.
    String sHead = "Time,Block,Count,Type,Domain,User,Client-IP,Group,Policy,Category,Reason";
    sHead += LN;
    
    String sContent = sHead + sb.toString();
    
    // Writes the file under AppPaths.workDir with the given name and returns FileUtil.writeFile's
    // result.
    return FileUtil.writeFile(AppPaths.workDir + "/" + sCsv, sContent);
  }
  
}
