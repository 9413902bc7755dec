/*
 * Searches signal log entries in the traffic database by time window, user, client IP and a set of
 * signal types, and returns a page of rows or a count. The first initSearch call rewrites stime
 * and etime to yyyyMMddHHmm and fills the shared searchOption; later calls keep it as it is.
 * Signal types are not stored in searchOption. Instead, buildWhere reads the five boolean flags on
 * every call and adds an or-group over the matching domain values. Each row's signal label is
 * taken from the start of its domain.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import admin.DbPool;
import nxd.data.SignalData;
import dbutil.lib.Database;
import dbutil.lib.DateUtil;
import dbutil.lib.RowSet;
import dbutil.lib.StringUtils;
import nxd.util.DateFormatter;

public class SignalDao extends FirstDao {

  public String stime = "";
  public String etime = "";
  public String user = "";
  public String cltIp = "";
  
  public boolean signalPing = false;
  public boolean signalStart = false;
  public boolean signalStop = false;
  public boolean signalSwitch = false;
  public boolean signalIpupdate = false;
  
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
  
  public void initSearch() {
    // Returns at once when searchOption already has terms, so the times and checkboxes are set up
    // only once.
    if(searchOption.size() > 0) { return; }
    
    // 초기 입력 상태
    // 시간 값이 없으면 현재시간 - 2시간 조회
    // 신호 구분은 모두 선택
    
    // -----
    // * stime / etime 조작은 반드시 "searchOption이 없을 때만 가능함"
    stime = DateFormatter.fromDisplayTime(stime);
    etime = DateFormatter.fromDisplayTime(etime);
    stime = stime.replaceAll("\\D", "");
    etime = etime.replaceAll("\\D", "");
    
    // 시간 기본값 처리
    if(StringUtils.isEmpty(stime) || StringUtils.isEmpty(etime)) {
      // Without a full time window, the window becomes two hours back to now and every signal type
      // is ticked. The offset is in seconds, as in RequestDao.
      stime = DateUtil.formatOffset("yyyyMMddHHmm", -60*60*2);
      etime = DateUtil.formatNow("yyyyMMddHHmm");
      
      // 체크박스 모두 선택으로 조작
      signalPing = true;
      signalStart = true;
      signalStop = true;
      signalSwitch = true;
      signalIpupdate = true;
    }

    // searchOption에 검색 조건을 추가한다.
    searchOption.addKw("ctime", stime, SearchOption.GT);
    searchOption.addKw("ctime", etime, SearchOption.LE);
    
    if(!StringUtils.isEmpty(user)) {
      searchOption.addKw("signal.user", user, SearchOption.LIKE);
    }
    if(!StringUtils.isEmpty(cltIp)) {
      searchOption.addKw("clt_ip", cltIp, SearchOption.LIKE);
    }
    
  }
  
  private String buildWhere() {
    initSearch();
    
    String sWhere = searchOption.toSql(SearchOption.AND);
    // Returning early here also skips the signal-type filter.
    if(StringUtils.isEmpty(sWhere)) return "";
    
    // --> domain condition    
    String sWhereDomain = "";
    if(signalPing) {
      sWhereDomain += " or domain = 'ping.signal.example'";
    }
    if(signalStart) {
      sWhereDomain += " or domain = 'start.signal.example'";
    }
    if(signalStop) {
      sWhereDomain += " or domain = 'stop.signal.example'";
    }
    if(signalSwitch) {
      sWhereDomain += " or domain = 'switch.signal.example'";
    }
    if(signalIpupdate) {
      sWhereDomain += " or domain = 'ipupdate.signal.example'";
    }
    // Every piece starts with " or ", so removing the first "or" drops only the leading one. With
    // ping and stop ticked, the result is the two domain tests joined by a single or.
    sWhereDomain = sWhereDomain.replaceFirst("or", "").trim();
    // If no type is ticked, no domain condition is added and every domain matches.
    if(!StringUtils.isEmpty(sWhereDomain)) {
      sWhere += " and (" + sWhereDomain + ")";
    }
    
    return " and " + sWhere;
  }
  
  private String buildSelectSql() {
    return DbPool.getSignalSelectSql() + buildWhere();
  }
  
  private String buildCountSql() {
    return DbPool.getSignalCountSql() + buildWhere();
  }
  
  public int selectCount() {
    Database db = DaoUtil.getDbTraffic();
    String sSql =  buildCountSql();
    // Unlike RequestDao, this count always queries the log itself; there is no aggregate shortcut.
    int count = db.queryInt(sSql);
    db.close();
    return count;
  }
  
  public List<SignalData> selectList() {
    int from = StringUtils.getOffset(limit, page);
    
    List<SignalData> list = new ArrayList<>();

    Database db = DaoUtil.getDbTraffic();
    String sSql =  buildSelectSql();

    // Paging works as in RequestDao: the offset comes from limit and page, and the newest id comes
    // first.
    sSql += String.format(" order by id desc limit %s, %s", from, limit);

    RowSet rs = db.openRowSet(sSql);
    while(rs.next()) {
      SignalData row = new SignalData();

      row.ctime = rs.getString("ctime");
      row.user = rs.getString("user");
      row.cltIp = rs.getString("clt_ip");
      // Everything from the first dot onward is removed and the rest is uppercased, so
      // ping.signal.example becomes PING.
      row.signal = rs.getString("domain").replaceFirst("\\..+$", "").toUpperCase();

      list.add(row);
    }
    rs.close();
    db.close();

    return list;
  }
  
}
