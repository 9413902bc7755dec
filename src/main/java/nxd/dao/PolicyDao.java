/*
 * Reads and writes rows of the policy table and clears the links that whitelist tables hold to a
 * policy. Counting and listing share the inherited searchOption: addKw fills it, getWhereClause
 * turns it into an OR filter, and selectList pages the filtered rows using the inherited limit and
 * page. Every read maps rows through toPolicyData. insert, update and delete report success only
 * after their statements succeed, and only then call changeNotifier with "policy". Each database
 * access takes a connection from DaoUtil.getDbConfig for that call.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import nxd.data.PolicyData;
import nxd.policy.UserInfo;
import dbutil.lib.Database;
import dbutil.lib.RowSet;
import dbutil.lib.StringUtils;

public class PolicyDao extends FirstDao {
	/**
	 * Does nothing if searchOption already holds any keyword, so a second call on the same
	 * instance is ignored; one keyword is matched with LIKE against both name and description.
	 */
	public void addKw(String kw) {
		if (searchOption.size() > 0) return;
		searchOption.addKw("name", kw, SearchOption.LIKE);
		searchOption.addKw("description", kw, SearchOption.LIKE);
	}

	/**
	 * The options are joined with OR, so a row matches if either the name or the description
	 * matches; an empty option set gives "", and the query then covers every policy.
	 */
	private String getWhereClause() {
		String where = searchOption.toSql(SearchOption.OR);

		if (StringUtils.isEmpty(where)) return "";
		else return " where " + where;
	}

	/**
	 * Counts rows instead of fetching one, so an unknown id gives false rather than an error; the
	 * flag is stored as the text 'TRUE'.
	 */
	private boolean isSystemPolicy(int id) {
		int nsys = 0;

		Database db = DaoUtil.getDbConfig();
		nsys = db.queryInt("select count(*) from policy where id = ? and system_flag = 'TRUE'", id);
		db.close();

		return nsys > 0;
	}

	/**
	 * Uses the same where clause as selectList, so the total agrees with the filtered pages.
	 */
	public int selectCount() {
		int nentry = 0;

		Database db = DaoUtil.getDbConfig();
		nentry = db.queryInt("select count(*) from policy" + getWhereClause());
		db.close();

		return nentry;
	}

	/**
	 * Boolean columns are stored as text and read with str2bool, except system_flag, which goes
	 * through StringUtils.toBool. The category columns stay raw strings; the array forms are not
	 * filled here.
	 */
	private PolicyData toPolicyData(RowSet rs) {
		PolicyData pdata = new PolicyData();

		pdata.id = rs.getInt("id");
		pdata.name = rs.getString("name");
		pdata.points = rs.getInt("points");
		pdata.description = rs.getString("description");
		pdata.enableFilter = rs.str2bool("enable_filter");
		pdata.blockAll = rs.str2bool("block_all");
		pdata.blockUnclass = rs.str2bool("block_unclass");
		pdata.logOnly = rs.str2bool("log_only");
		pdata.quota = rs.getInt("quota");
		pdata.quotaAll = rs.str2bool("quota_all");
		pdata.maxDomainLen = rs.getInt("max_domain_len");
		pdata.blockCovertChan = rs.str2bool("block_covert_chan");
		pdata.blockMailerWorm = rs.str2bool("block_mailer_worm");
		pdata.blockDnsRebinding = rs.str2bool("block_dns_rebinding");
		pdata.blockCNameCloaking = rs.str2bool("block_cname_cloaking");
		pdata.aRecordOnly = rs.str2bool("a_record_only");
		pdata.bwdtLimit = rs.getLong("bwdt_limit");
		pdata.adRemove = rs.str2bool("ad_remove");
		pdata.systemFlag = StringUtils.toBool(rs.getString("system_flag"));
		pdata.disableApplicationControl = rs.str2bool("disable_application_control");
		pdata.disableProxy = rs.str2bool("disable_proxy");
		pdata.safeMode = rs.getInt("safe_mode");
		pdata.safeModeWithoutYoutube = rs.str2bool("safe_mode_without_youtube");
		pdata.btStime = rs.getString("bt_stime");
		pdata.btEtime = rs.getString("bt_etime");
		pdata.blockCategory = rs.getString("block_category");
		pdata.quotaCategory = rs.getString("quota_category");
		
		return pdata;
	}

	public List<PolicyData> selectList() {
		String where = getWhereClause();
		int offset = StringUtils.toOffset(limit, page);
		List<PolicyData> lst = new ArrayList<PolicyData>();

		String sql = "select * from policy" + where;
		// Sorting the text flag descending puts 'TRUE' before 'FALSE', so system policies come
		// first, then names ignoring case; offset and limit are formatted into the SQL rather than
		// bound.
		sql += String.format(" order by system_flag desc, lower(name) limit %s, %s", offset, limit);
		
		// try-with-resources closes the row set and then the connection, even if mapping a row
		// throws.
		try (Database db = DaoUtil.getDbConfig();
				RowSet rs = db.openRowSet(sql);) {
			while (rs.next()) {
				lst.add(toPolicyData(rs));
			}
		}

		return lst;
	}

	/**
	 * Same order as selectList, but ignores the search options and paging.
	 */
	public List<PolicyData> selectListAll() {
		List<PolicyData> lst = new ArrayList<PolicyData>();

		String sql = "select * from policy order by system_flag desc, lower(name)";

		try (Database db = DaoUtil.getDbConfig();
				RowSet rs = db.openRowSet(sql);) {
			while (rs.next()) {
				lst.add(toPolicyData(rs));
			}
		}

		return lst;
	}

	public boolean delete(int id) {
		/* Do not delete built-in policies */
		if (isSystemPolicy(id)) {
			logger.error("PDd, You can't delete a system policy!");
			return false;
		}

		PolicyData pdata = null;

		// selectOne gives null for an unknown id, so delete stops before touching any table.
		pdata = selectOne(id);
		if (pdata == null) return false;

		logger.info("PDd, Deleting policy, {}", pdata.name);

		Database db = DaoUtil.getDbConfig();
		try {
			/* Move users and groups to policy 1 */
			db.updateOrFail("update user set policy_id = ? where policy_id = ?", UserInfo.DEFAULT_POLICY_ID, id);
			db.updateOrFail("update grp set policy_id = ? where policy_id = ?", UserInfo.DEFAULT_POLICY_ID, id);
			// The system_flag test repeats the isSystemPolicy check inside the statement itself.
			db.updateOrFail("delete from policy where id = ? and system_flag = 'FALSE'", id);

			/* Detach from whitelist, resetting entries used only by this policy */
			RowSet rs = db.openRowSet("select wh_id from wh_policy where policy_id = ?", id);
			int linkCount = 0, whid = 0;

			while (rs.next()) {
				whid = rs.getInt("wh_id");
				// The wh_policy rows for this policy are deleted only after this loop, so the
				// count still includes this policy's own link; a count of 1 means no other policy
				// uses the entry. Example: an entry linked to policies 3 and 7 gives 2 when
				// deleting 3 and keeps its flags.
				linkCount = db.queryInt("select count(*) from wh_policy where wh_id = ?", whid);

				if (linkCount == 1) db.updateOrFail("update whitelist set bypass_auth = 'FALSE', bypass_filter = 'FALSE'" +
						", bypass_log = 'FALSE', admin_block = 'FALSE' where id = ?", whid);
			}
			rs.close();
			// Must follow the loop, since the counts above rely on these link rows.
			db.updateOrFail("delete from wh_policy where policy_id = ?", id);

			/* Detach from whitelist_kw, resetting entries used only by this policy */
			rs = db.openRowSet("select whkw_id from whkw_policy where policy_id = ?", id);
			while (rs.next()) {
				whid = rs.getInt("whkw_id");
				linkCount = db.queryInt("select count(*) from whkw_policy where whkw_id = ?", whid);

				if (linkCount == 1) db.updateOrFail("update whitelist_kw set bypass_auth = 'FALSE', bypass_filter = 'FALSE'" +
						", bypass_log = 'FALSE', admin_block = 'FALSE' where id = ?", whid);
			}
			rs.close();
			db.updateOrFail("delete from whkw_policy where policy_id = ?", id);
		} catch (Exception ex) {
			logger.error("DB error!");
			return false;
		} finally {
			db.close();
		}

		changeNotifier.notifyChange("policy");
		return true;
	}

	/**
	 * Checks name length, then characters, then duplicates; the first failure is logged and stops
	 * the rest. Only insert calls this, since update never writes the name.
	 */
	private boolean validatePolicy(PolicyData pdata) {
		if (!ParamTest.isValidNameLen(pdata.name)) {
			logger.error("PDcP, {}", ParamTest.ERR_NAME_LEN);
			return false;
		}

		if (!ParamTest.isValidNameChar(pdata.name)) {
			logger.error("PDcP, {}", ParamTest.ERR_NAME_CHAR);
			return false;
		}

		if (ParamTest.isDupPolicy(pdata.name)) {
			logger.error("PDcP, Policy already exists!");
			return false;
		}

		return true;
	}
	
	public boolean insert(PolicyData pdata) {
		pdata.sanitize();
		if (!validatePolicy(pdata)) return false;

		// A positive copyId takes every setting from that existing policy and keeps only the new
		// name and description; id and system_flag are not among the inserted columns.
		if (pdata.copyId > 0) {
			PolicyData copy = selectOne(pdata.copyId);
			copy.name = pdata.name;
			copy.description = pdata.description;
			pdata = copy;
		}

		Database db = DaoUtil.getDbConfig();
		// 25 columns in groups that line up with the placeholder groups and argument lines below;
		// a new column must be added at the same position in all three.
		String sql = "insert into policy(";
		sql += "name, description, points, enable_filter, block_all";
		sql += ", block_unclass, ad_remove, max_domain_len, block_covert_chan";
		sql += ", block_mailer_worm, block_dns_rebinding, block_cname_cloaking, a_record_only";
		sql += ", quota_all, quota, bwdt_limit, log_only";
		sql += ", block_category, quota_category, disable_application_control, disable_proxy";
		sql += ", safe_mode, safe_mode_without_youtube, bt_stime, bt_etime";
		sql += ")";
		sql += " values(";
		sql += "?, ?, ?, ?, ?";
		sql += ", ?, ?, ?, ?";
		sql += ", ?, ?, ?, ?";
		sql += ", ?, ?, ?, ?";
		sql += ", ?, ?, ?, ?";
		sql += ", ?, ?, ?, ?";
		sql += ")";

		// Booleans are written as text through boolToStr so that str2bool can read them back.
		if (!db.updateThenClose(sql, pdata.name, pdata.description, pdata.points, StringUtils.boolToStr(pdata.enableFilter), StringUtils.boolToStr(pdata.blockAll)
				, StringUtils.boolToStr(pdata.blockUnclass), StringUtils.boolToStr(pdata.adRemove), pdata.maxDomainLen, StringUtils.boolToStr(pdata.blockCovertChan)
				, StringUtils.boolToStr(pdata.blockMailerWorm), StringUtils.boolToStr(pdata.blockDnsRebinding), StringUtils.boolToStr(pdata.blockCNameCloaking), StringUtils.boolToStr(pdata.aRecordOnly)
				, StringUtils.boolToStr(pdata.quotaAll), pdata.quota, pdata.bwdtLimit, StringUtils.boolToStr(pdata.logOnly)
				, pdata.blockCategory, pdata.quotaCategory, StringUtils.boolToStr(pdata.disableApplicationControl), StringUtils.boolToStr(pdata.disableProxy)
				, pdata.safeMode, pdata.safeModeWithoutYoutube, pdata.btStime, pdata.btEtime
			)) {
			logger.error("DB error!");
			return false;
		}

		changeNotifier.notifyChange("policy");
		return true;
	}

	/**
	 * A null row set means no match and yields null, which callers such as delete and insert rely
	 * on; otherwise the current row is mapped.
	 */
	private PolicyData queryOne(String sql, Object... params) {
		PolicyData pdata = null;

		Database db = DaoUtil.getDbConfig();
		RowSet rs = db.queryRowSet(sql, params);
		if (rs == null) {
			db.close();
			return null;
		}

		pdata = toPolicyData(rs);
		rs.close();
		db.close();
		return pdata;
	}
	
	public PolicyData selectOne(int id) {
		return queryOne("select * from policy where id = ?", id);
	}
	
	public PolicyData selectOneByName(String pname) {
		return queryOne("select * from policy where name = ?", pname);
	}

	/**
	 * The name is not in the set list, so a rename cannot happen here, which is why the name is
	 * not validated.
	 */
	public boolean update(PolicyData pdata) {
		pdata.sanitize();

		// The category arrays, not the string fields, are stored: ["3","12"] becomes "3,12", and a
		// null array stores "", clearing the list.
		String blkcat = "";
		if (pdata.blockCategoryArr != null) blkcat = StringUtils.join(pdata.blockCategoryArr, ","); 

		String quocat = "";
		if (pdata.quotaCategoryArr != null) quocat = StringUtils.join(pdata.quotaCategoryArr, ","); 

		Database db = DaoUtil.getDbConfig();
		String sql = "update policy set points = ?, description = ?, enable_filter = ?, block_all = ?, block_unclass = ?, ad_remove = ?, max_domain_len = ?, block_covert_chan = ?";
		sql += ", block_mailer_worm = ?, block_dns_rebinding = ?, block_cname_cloaking = ?, a_record_only = ?, quota = ?, quota_all = ?, bwdt_limit = ?, log_only = ?";
		sql += ", disable_application_control = ?, disable_proxy = ?, safe_mode = ?, safe_mode_without_youtube = ?, block_category = ?, quota_category = ?";
		sql += ", bt_stime = ?, bt_etime = ?";
		// id is bound last to match the where placeholder.
		sql += " where id = ?";

		if (!db.updateThenClose(sql 
				, pdata.points, pdata.description, StringUtils.boolToStr(pdata.enableFilter), StringUtils.boolToStr(pdata.blockAll), StringUtils.boolToStr(pdata.blockUnclass), StringUtils.boolToStr(pdata.adRemove), pdata.maxDomainLen, StringUtils.boolToStr(pdata.blockCovertChan)
				, StringUtils.boolToStr(pdata.blockMailerWorm), StringUtils.boolToStr(pdata.blockDnsRebinding), StringUtils.boolToStr(pdata.blockCNameCloaking), StringUtils.boolToStr(pdata.aRecordOnly), pdata.quota, StringUtils.boolToStr(pdata.quotaAll), pdata.bwdtLimit, StringUtils.boolToStr(pdata.logOnly)
				, StringUtils.boolToStr(pdata.disableApplicationControl), StringUtils.boolToStr(pdata.disableProxy), pdata.safeMode, pdata.safeModeWithoutYoutube, blkcat, quocat
				, pdata.btStime, pdata.btEtime
				, pdata.id
		)) {
			logger.error("DB error!");
			return false;
		}

		changeNotifier.notifyChange("policy");
		return true;
	}
}
