/*
 * Static helpers shared by the package's DAOs. Each getDb method takes a handle from the DbPool
 * singleton for one database and sets a timeout of 120 on it, and the caller must close that
 * handle. The other helpers query the config or traffic database and close their own handle before
 * returning, or map category ids through BuiltinCategoryList.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import admin.DbPool;
import nxd.category.BuiltinCategoryList;
import nxd.data.PolicyData;
import dbutil.lib.Database;
import dbutil.lib.RowSet;
import dbutil.lib.StringUtils;

class DaoUtil {
    public static Database getDbConfig() {
        final DbPool dbPool = DbPool.getInstance();
        final Database db = dbPool.config();
        // Every getter below applies this same timeout before returning, so all DAOs share one
        // limit.
        db.timeout = 120;
        return db;
    }

    public static Database getDbTraffic() {
        final DbPool dbPool = DbPool.getInstance();
        final Database db = dbPool.traffic();
        db.timeout = 120;
        return db;
    }

    public static Database getDbBlacklist() {
        final DbPool dbPool = DbPool.getInstance();
        final Database db = dbPool.blacklist();
        db.timeout = 120;
        return db;
    }

    public static Database getDbLocal() {
        final DbPool dbPool = DbPool.getInstance();
        final Database db = dbPool.local();
        db.timeout = 120;
        return db;
    }

    public static Database getDbJahaslistMaster() {
        final DbPool dbPool = DbPool.getInstance();
        final Database db = dbPool.jahaslistMaster();
        db.timeout = 120;
        return db;
    }

    public static Database getDbJahaslistLocal() {
        final DbPool dbPool = DbPool.getInstance();
        final Database db = dbPool.jahaslistLocal();
        db.timeout = 120;
        return db;
    }

    /**
     * Maps policy id to name and returns an empty map when the policy table has no rows.
     */
    public static Map<Integer, String> getPolicyIdNameMap() {
        // The LinkedHashMap keeps the SQL ordering, system policies first.
        final Map<Integer, String> ret = new LinkedHashMap<Integer, String>();
        final Database db = getDbConfig();
        
        String sql = "select * from policy";
        sql += " order by system_flag desc, lower(name)";

        RowSet r = db.openRowSet(sql);
        while (r.next()) {
            final int id = r.getInt("id");
            final String policy = r.getString("name");
            ret.put(id, policy);
        }
        r.close();
        db.close();
        return ret;
    }
    
    /**
     * Returns the policies linked to one whitelist entry, taking id as the wh_id of wh_policy, or
     * as the whkw_id of whkw_policy when isKw is true. Results keep the SQL order, with system
     * policies first and then names case-insensitively.
     */
    public static Map<Integer, PolicyData> getAppliedPolicyMap(final int id, final boolean isKw) {
        final Map<Integer, PolicyData> ret = new LinkedHashMap<Integer, PolicyData>();
        String sql = "select id, name, system_flag from policy where id in (";
        sql += "select policy_id from wh_policy where wh_id = ?)";
        sql += " order by system_flag desc, lower(name)";

        if (isKw) {
            // Replaces the whole statement instead of appending to it, so only the keyword link
            // table is consulted.
            sql = "select id, name, system_flag from policy where id in (";
            sql += "select policy_id from whkw_policy where whkw_id = ?)";
            sql += " order by system_flag desc, lower(name)";
        }

        final Database db = getDbConfig();
        RowSet r = db.openRowSet(sql, new Object[]{id});
        while (r.next()) {
            PolicyData p = new PolicyData();
            p.id = r.getInt("id");
            p.name = r.getString("name");
            ret.put(p.id, p);
        }
        r.close();
        db.close();
        return ret;
    }

    /**
     * If several log_user rows share a name, the highest id wins. D7ReportDao treats a 0 result as
     * no such user.
     */
    public static int selectLogUserById(final String user) {
        final Database dbTraffic = getDbTraffic();
        String sql = "select id from log_user";
        sql += " where log_user.user = ? order by id desc limit 1";

        final int id = dbTraffic.queryInt(sql, new Object[]{user});
        dbTraffic.close();
        return id;
    }
    
    /**
     * Removes link rows whose user, group, whitelist entry or policy no longer exists, running six
     * deletes in turn on one connection that try-with-resources closes. Any exception skips the
     * remaining deletes and makes the method return false; only a full run returns true.
     */
    public static boolean deleteOrphan() {
    	try {
    		try (final Database db = DaoUtil.getDbConfig()){
    			//Remove orphaned records from user_grp table.
    			String sql = "delete from user_grp";
    			sql += " where user_id not in (select id from user)";
    			sql += " or grp_id not in (select id from grp)";
    			db.updateOrFail(sql);
    			
    			//Remove orphaned records from grp_grp table.
    			sql = "delete from grp_grp";
    			sql += " where child_id not in (select id from grp)";
    			sql += " or parent_id not in (select id from grp)";
    			db.updateOrFail(sql);
    			
    			//Remove orphaned records from user_ip table.
    			sql = "delete from user_ip";
    			sql += " where user_id not in (select id from user)";
    			db.updateOrFail(sql);
        			
    			//Remove orphaned records from user_mac table.
    			sql = "delete from user_mac";
    			sql += " where user_id not in (select id from user)";
    			db.updateOrFail(sql);
    			
    			//Remove orphaned records from wh_policy table.
    			sql = "delete from wh_policy";
    			sql += " where wh_id not in (select id from whitelist)";
    			sql += " or policy_id not in (select id from policy)";
    			db.updateOrFail(sql);
    			
    			//Remove orphaned records from whkw_policy table.
    			sql = "delete from whkw_policy";
    			sql += " where whkw_id not in (select id from whitelist_kw)";
    			sql += " or policy_id not in (select id from policy)";
    			db.updateOrFail(sql);	
    		}
		} catch (Exception e) {
			return false;
		}
    	return true;
    }

    /**
     * Lists log user names sorted case-insensitively, with plain names first and entries that
     * begin with digits and a dot placed after them. Each group keeps the SQL order, and the
     * combined list is passed through StringUtils.normalizeList.
     */
    public static List<String> getLogUserList() {
        final List<String> nameList = new ArrayList<String>();
        final List<String> ipList = new ArrayList<String>();

        final Database dbTraffic = DaoUtil.getDbTraffic();
        String sql = "select log_user.user from log_user";
        sql += " order by lower(log_user.user)";

        RowSet r = dbTraffic.openRowSet(sql);
        while (r.next()) {
            final String user = r.getString("user");
            // ip_address, because it start with number
            if (user.matches("^\\d+\\..+")) { 
                ipList.add(user);
                continue;
            }
            nameList.add(user);
        }
        r.close();
        dbTraffic.close();
        // Appending after the loop is what moves every address-like entry behind all the names.
        nameList.addAll(ipList);
        return StringUtils.normalizeList(nameList);
    }
    
    public static Map<Integer, String> getJahasCategoryMap() {
        return BuiltinCategoryList.getAll();
    }

    public static String getJahasCategoryName(final int id) {
        return BuiltinCategoryList.getName(id);
    }
}
