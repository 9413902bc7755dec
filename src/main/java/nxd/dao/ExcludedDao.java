/*
 * Reads and removes rows of the domain_excluded table on the master database, and fillData maps
 * each row to an ExcludedData. A keyword given to addKw becomes the where clause that selectCount
 * and selectList share. selectList also pages with the inherited limit and page fields, so set
 * those before listing. Each method opens its own connection and closes it with
 * try-with-resources.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import nxd.data.ExcludedData;
import dbutil.lib.Database;
import dbutil.lib.RowSet;
import dbutil.lib.StringUtils;

public class ExcludedDao extends FirstDao {    
    public ExcludedDao() {
        super();
    }
    
    public void addKw(String kw) {
        // only a single keyword is used
        if (searchOption.size() > 0) {
            return;
        }
        
        searchOption.addKw("domain", kw, 2);
    }
    
    private String buildWhereClause() {
        String whereClause = searchOption.toSql(12);
        // With no keyword the where clause is empty, so count and list cover the whole table.
        if (StringUtils.isEmpty(whereClause)) {
            return "";
        }
        
        return " where " + whereClause;
    }
    
    public int selectCount() {
        String where = buildWhereClause();
                
        try (Database dbm = DaoUtil.getDbJahaslistMaster();) {
            return dbm.queryInt("select count(*) from domain_excluded" + where);
        }        
    }
    
    public boolean delete(int id) {
        String sql = "delete from domain_excluded where id = ?";
        try (Database dbm = DaoUtil.getDbJahaslistMaster();) {
            dbm.update(sql, id);
        }
        // Returns true whenever update throws nothing, because the number of affected rows is not
        // checked.
        return true;
    }
    
    public boolean deleteAll() {
        try (Database dbm = DaoUtil.getDbJahaslistMaster();) {
            // Truncate ignores the keyword filter and empties the whole table.
            dbm.execute("truncate table domain_excluded");
        }
        return true;
    }
    
    public ExcludedData fillData(RowSet rs) {
        ExcludedData data = new ExcludedData();
        
        data.id = rs.getInt("id");        
        data.ctime = rs.getString("ctime");        
        data.domain = rs.getString("domain");
        data.reason = rs.getString("reason");
        
        return data;
    }
    
    public List<ExcludedData> selectList() {
        String where = buildWhereClause();
        int offset = StringUtils.getOffset(limit, page);
        
        List<ExcludedData> list = new ArrayList<>();
        String sql = "select * from domain_excluded" + where;
        // Highest ids come first, and the two-argument limit takes the row offset first and then
        // the row count.
        sql += String.format(" order by id desc limit %s, %s", offset, limit);
        
        try (Database dbm = DaoUtil.getDbJahaslistMaster();) {
            try (RowSet rs = dbm.openRowSet(sql);) {
                while (rs.next()) {            
                    ExcludedData data = fillData(rs);
                    list.add(data);
                }
            }
        }
        
        return list;
    }
    
    public ExcludedData selectOne(int id) {
        String sql = "select * from domain_excluded where id = ?";
        
        ExcludedData data = null;
        try (Database dbm = DaoUtil.getDbJahaslistMaster();) {
            try (RowSet rs = dbm.queryRowSet(sql, id);) {
                // fillData runs without a prior next(), so this relies on queryRowSet returning a
                // row set already on its row, or null, which leaves the result null.
                if (rs != null) {
                    data = fillData(rs);
                }
            }
        }

        return data;
    }
}
