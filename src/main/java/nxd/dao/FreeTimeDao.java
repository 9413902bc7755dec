/*
 * Lists, counts, inserts and deletes rows of the free_time table in the config database. insert
 * sanitizes its input, checks the weekdays and stores them as one comma-separated string, which
 * selectList returns unsplit in wday. After a successful insert or delete, reclassifyService is
 * told that free_time changed. A failed write logs an error and returns false without sending that
 * notice.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import nxd.data.FreeTimeData;
import dbutil.lib.Database;
import dbutil.lib.RowSet;
import dbutil.lib.StringUtils;

public class FreeTimeDao extends FirstDao {
    public FreeTimeDao() {
        super();
    }

    public int selectCount() {
        int count = 0;
        
        String sql = "select count(*) from free_time";
        Database db = DaoUtil.getDbConfig();
        count = db.queryInt(sql);
        db.close();
        
        return count;
    }
    
    public List<FreeTimeData> selectList() {
        List<FreeTimeData> ruleList = new ArrayList<>();
        
        Database db = DaoUtil.getDbConfig();
        // Rules come back ordered by start time.
        String sql = "select * from free_time order by stime";
        RowSet rs = db.openRowSet(sql);
        while (rs.next()) {
            FreeTimeData rule = new FreeTimeData();
            rule.id = rs.getInt("id");
            rule.stime = rs.getString("stime");
            rule.etime = rs.getString("etime");
            rule.wday = rs.getString("wday");
            rule.description = rs.getString("description");

            ruleList.add(rule);
        }
        rs.close();
        db.close();

        return ruleList;
    }
    
    public boolean delete(int id) {
        boolean result;
        
        Database db = DaoUtil.getDbConfig();
        String sql = "delete from free_time where id = ?";
        // updateThenClose also closes the connection, so db must not be used after this call.
        result = db.updateThenClose(sql, id);
        if (!result) {
            logger.error("DB error!");
            return false;
        }
        
        // This is reached only after the delete succeeded, so a failed write sends no change
        // notice.
        reclassifyService.notifyTableChanged("free_time");
        
        return true;
    }
    
    private boolean validateWeekdays(FreeTimeData fd) {
        if (fd.wdayArr == null || fd.wdayArr.length == 0) {
            logger.error("FTDcP, No weekday selected!");
            return false;
        }
        
        // Each entry must parse to a number from 1 to 7. {"1", "7"} passes, while {"0"} or {"8"}
        // logs an error and stops at the first bad day.
        for (String day : fd.wdayArr) {
            int weekday = StringUtils.toInt(day);
            if (weekday < 1 || weekday > 7) {
                logger.error("FTDcP, Invalid day found!");
                return false;
            }
        }
        return true;
    }
    
    public boolean insert(FreeTimeData fd) {
        boolean result;
        
        // Sanitizing comes first so that validation and the insert both see the cleaned values.
        fd.sanitize();
        
        if (!validateWeekdays(fd)) {
            return false;
        }
        
        // For example, {"1", "3", "5"} is stored as "1,3,5".
        String wday = StringUtils.join(fd.wdayArr, ",");
        
        Database db = DaoUtil.getDbConfig();
        String sql = "insert into free_time(stime, etime, wday, description) values(?, ?, ?, ?)";
        result = db.updateThenClose(sql, fd.stime, fd.etime, wday, fd.description);
        if (!result) {
            logger.error("DB error!");
            return false;
        }
        
        reclassifyService.notifyTableChanged("free_time");
        
        return true;
    }
}
