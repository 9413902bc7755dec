/*
 * Lists pending login requests with keyword search and paging, and approves one by creating a
 * user, an optional group membership, and then deleting the request. searchOption, limit and page
 * come from FirstDao. addKw must run before selectCount or selectList for the filter to apply, and
 * only its first call takes effect. approve runs all its statements on one connection and sends
 * "user" to the daemon only after every one succeeds.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import nxd.data.LoginRequestData;
import dbutil.lib.Database;
import dbutil.lib.RowSet;
import dbutil.lib.StringUtils;
import nxd.util.TokenGenerator;

public class LoginRequestDao extends FirstDao {

	private String buildWhere() {
		// Criteria are joined with OR, so a keyword match in either uname or clt_ip selects the
		// row.
		String criteria = searchOption.toSql(SearchOption.OR);
		if (StringUtils.isEmpty(criteria)) {
			return "";
		} else {
			return " where " + criteria;
		}
	}

	public void addKw(final String kw) {
		// Once any criteria exist, later keywords are ignored.
		if (searchOption.size() > 0) {
			return;
		}
		searchOption.addKw("uname", kw, SearchOption.LIKE);
		searchOption.addKw("clt_ip", kw, SearchOption.LIKE);
	}

	public int selectCount() {
		String where = buildWhere();
		Database db = DaoUtil.getDbConfig();
		int count = db.queryInt("select count(*) from login_request" + where);
		db.close();
		return count;
	}

	private LoginRequestData mapRow(RowSet row) {
		LoginRequestData req = new LoginRequestData();
		req.id = row.getInt("id");
		req.ctime = row.getString("ctime");
		req.uname = row.getString("uname");
		req.cltIp = row.getString("clt_ip");
		req.osname = row.getString("osname");
		return req;
	}

	public List<LoginRequestData> selectList() {
		String where = buildWhere();
		// The offset is derived from limit and page and used in the "limit offset, count" form
		// below.
		int iOffset = StringUtils.getOffset(limit, page);
		List<LoginRequestData> list = new ArrayList<LoginRequestData>();
		String sql = "select * from login_request" + where;
		sql += String.format(" order by lower(uname) limit %s, %s", iOffset,
				limit);
		Database db = DaoUtil.getDbConfig();
		RowSet row = db.openRowSet(sql);
		while (row.next()) {
			LoginRequestData req = mapRow(row);
			list.add(req);
		}
		row.close();
		db.close();
		return list;
	}

	/**
	 * Rejects a request whose uname already belongs to a user; no other field is checked.
	 */
	private boolean checkParam(final LoginRequestData req) {
		// Check User name
		if (ParamTest.isDupUser(req.uname)) {
			logger.error("LoginRequestDao.checkParam, User already exists!");
			return false;
		}
		return true;
	}

	public boolean approve(final LoginRequestData req) {
		req.sanitize();
		if (!checkParam(req)) {
			return false;
		}
		try (Database db = DaoUtil.getDbConfig()) {
			// Insert user
			String token = TokenGenerator.generate(db, 8);
			String sql = "insert into user(name, policy_id, ft_policy_id, token)"
					+ " values(?, ?, ?, ?)";
			boolean ok = db.update(sql, new Object[] { req.uname, req.policyId,
					req.ftPolicyId, token });
			if (!ok) {
				logger.error("DB error!");
				return false;
			}
			// Insert membership
			if (req.grpId > 0) {
				// The new user's id is looked up by name, which depends on checkParam having
				// refused duplicate names.
				int userId = db.queryInt("select id from user where name = ?",
						new Object[] { req.uname });
				ok = db.update("insert into user_grp(user_id, grp_id) values(?, ?)", new Object[] { userId, req.grpId });
				if (!ok) {
					logger.error("DB error!");
					return false;
				}
			}
			// Delete login request
			ok = db.update("delete from login_request where id = ?",
					new Object[] { req.id });
			if (!ok) {
				logger.error("DB error!");
				return false;
			}
		} catch (Exception e) {
			logger.error("DB error!");
			return false;
		}
		daemon.sendCommand("user");
		return true;
	}
}
