/*
 * Reads and writes the policy_cxblock settings. update sanitizes its input and writes every row
 * without a filter. Only after the write succeeds does it tell reclassifyService to reload those
 * settings.
 */
package nxd.dao;

import nxd.data.PolicyCxBlockData;
import dbutil.lib.Database;
import dbutil.lib.RowSet;
import dbutil.lib.StringUtils;

public class PolicyCxBlockDao extends FirstDao {

    public PolicyCxBlockData selectOne() {
        Database db = DaoUtil.getDbConfig();
        RowSet rs = db.queryRowSet("select * from policy_cxblock");
        PolicyCxBlockData data = new PolicyCxBlockData();
        // The stored flag is a string, converted to boolean here and back with bool2str in update.
        data.enableFilter = rs.str2bool("enable_filter");
        data.cacheTtl = rs.getInt("cache_ttl");
        data.blockedKeyword = rs.getString("blocked_keyword");
        rs.close();
        db.close();
        return data;
    }

    public boolean update(PolicyCxBlockData data) {
        data.sanitize();
        if (!DaoUtil.getDbConfig().updateThenClose("update policy_cxblock set enable_filter = ?, cache_ttl = ?, blocked_keyword = ?",
                StringUtils.bool2str(data.enableFilter), data.cacheTtl, data.blockedKeyword)) {
            logger.error("DB error!");
            return false;
        }
        // Not reached when the write fails, so no reload happens after a database error.
        reclassifyService.reload("policy_cxblock");
        return true;
    }
}
