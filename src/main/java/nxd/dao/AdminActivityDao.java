/*
 * Searches and appends entries in the admin_activity log. The public fields hold the search form's
 * values. initSearch turns them once into searchOption keywords, which whereClause feeds into both
 * the count query and the select query, so both see the same filter. selectList pages through
 * matches newest first using the inherited limit and page, and insert validates a record before
 * adding it. The only times shown are stored digit strings such as those DateUtil formats with
 * yyyyMMddHHmm; the getters convert them back for display.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import nxd.data.AdminActivityData;
import dbutil.lib.RowSet;
import dbutil.lib.Database;
import dbutil.lib.StringUtils;
import dbutil.lib.DateUtil;
import nxd.util.DateFormatter;

public class AdminActivityDao extends FirstDao {
    public String stime = "";
    public String etime = "";
    public String uname = "";
    public String cltIp = "";
    public String upage = "";
    public String action = "";

    /**
     * A value with no "/" is treated as stored form and converted for display; a value that
     * already contains "/" or is empty is returned as is.
     */
    public String getStime() {
        String d = stime;
        if (!StringUtils.isEmpty(stime)) {
            if (!stime.contains("/"))
                d = DateFormatter.toDisplay(stime);
        }
        return d;
    }

    public String getEtime() {
        String d = etime;
        if (!StringUtils.isEmpty(etime)) {
            if (!etime.contains("/"))
                d = DateFormatter.toDisplay(etime);
        }
        return d;
    }

    public void initSearch() {

        // Runs only once per instance, because the first run always adds two ctime keywords. Later
        // calls from whereClause reuse those options.
        if (searchOption.size() > 0)
            return;

        stime = DateFormatter.fromDisplay(stime);
        etime = DateFormatter.fromDisplay(etime);

        // Strips every non-digit so only the digit form is compared against ctime.
        stime = stime.replaceAll("\\D", "");
        etime = etime.replaceAll("\\D", "");

        // If either bound is missing, both are replaced with a window from 30 days ago to one
        // minute ahead.
        if (StringUtils.isEmpty(stime) || StringUtils.isEmpty(etime)) {
            stime = DateUtil.nowPlus("yyyyMMddHHmm", -30 * 24 * 60 * 60); // 30 days in past
            etime = DateUtil.nowPlus("yyyyMMddHHmm", 60);
        }

        // The start and end times become two bounds on ctime; the other filters are added only
        // when they are filled in.
        searchOption.addKw("ctime", stime, 5);
        searchOption.addKw("ctime", etime, 8);
        if (!StringUtils.isEmpty(uname))
            searchOption.addKw("uname", uname, 2);
        if (!StringUtils.isEmpty(cltIp))
            searchOption.addKw("clt_ip", cltIp, 2);
        if (!StringUtils.isEmpty(upage))
            searchOption.addKw("upage", upage, 2);
        if (!StringUtils.isEmpty(action))
            searchOption.addKw("action", action, 2);
    }

    private boolean checkParam(AdminActivityData data) {

        if (StringUtils.isEmpty(data.uname)) {
            logger.error("AdminActivityDao.checkParam, uname missing!");
            return false;
        }
        if (StringUtils.isEmpty(data.cltIp)) {
            logger.error("AdminActivityDao.checkParam, cltIp missing!");
            return false;
        }
        if (StringUtils.isEmpty(data.upage)) {
            logger.error("AdminActivityDao.checkParam, page missing!");
            return false;
        }
        if (StringUtils.isEmpty(data.action)) {
            logger.error("AdminActivityDao.checkParam, action missing!");
            return false;
        }

        return true;
    }

    private String whereClause() {
        initSearch();

        final String sqlReturnFormat
                = " where %s";
        String whereClause = searchOption.toSql(11);
        // When the options produce no condition, no where clause is appended and every row
        // matches.
        if (StringUtils.isEmpty(whereClause)) {
            return "";
        } else {
            return String.format(sqlReturnFormat, whereClause);
        }
    }

    private String selectSql() {
        String sql = "select * from admin_activity";
        sql = sql + whereClause();
        return sql;
    }

    private String countSql() {
        String sql = "select count(*) from admin_activity";
        sql = sql + whereClause();
        return sql;
    }

    public int selectCount() {
        String sql = countSql();
        Database db = DaoUtil.getDbConfig();
        int count = db.queryInt(sql);
        db.close();
        return count;
    }

    public List<AdminActivityData> selectList() {

        final int offset = StringUtils.getOffset(limit, page);
        List<AdminActivityData> list = new ArrayList<>();

        Database db = DaoUtil.getDbConfig();
        String sql = selectSql();
        // offset and limit come from the inherited paging fields; the limit clause here takes
        // offset first, then row count.
        sql = sql + String.format(" order by id desc limit %s, %s", offset, limit);
        RowSet rs = db.openRowSet(sql);
        while (rs.next()) {
            AdminActivityData data = new AdminActivityData();
            // Only the first 12 characters of ctime are kept.
            data.ctime = StringUtils.truncate(rs.getString("ctime"), 12);
            data.uname = rs.getString("uname");
            data.cltIp = rs.getString("clt_ip");
            data.upage = rs.getString("upage");
            data.action = rs.getString("action");
            data.type = rs.getInt("type");

            list.add(data);
        }
        rs.close();
        db.close();

        return list;
    }

    public boolean insert(AdminActivityData data) {
        data.sanitize();

        if (!checkParam(data)) {
            return false;
        }

        Database db = DaoUtil.getDbConfig();
        String sql = "insert into admin_activity(uname, clt_ip, upage, action, type)"
                + " values(?, ?, ?, ?, ?)";
        // Unlike the other writes, a new log entry does not notify change listeners.
        if (!db.updateThenClose(sql, new Object[]{data.uname, data.cltIp, data.upage, data.action, data.type})) {
            logger.error("DB error!");
            return false;
        }

        return true;
    }
}
