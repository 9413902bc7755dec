/*
 * Lists, counts, inserts and deletes conditional_forwarder rows, each holding a domain and an IP.
 * After a successful write, insert and delete call reclassifyService.b("conditional_forwarder"). A
 * failed write logs the error and returns false.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import nxd.data.ConditionalForwarderData;
import dbutil.lib.Database;
import dbutil.lib.RowSet;
import dbutil.lib.StringUtils;

public class ConditionalForwarderDao extends FirstDao {

	/**
	 * Only the domain is required, and the IP is not checked here.
	 */
	private boolean checkParam(final ConditionalForwarderData data) {
		if (StringUtils.isEmpty(data.domain)) {
			logger.error("ConditionalForwarderDao.checkParam, Domain missing!");
			return false;
		}
		return true;
	}

	public int selectCount() {
		final Database db = DaoUtil.getDbConfig();
		final int count = db.queryInt("select count(*) from conditional_forwarder");
		db.close();
		return count;
	}

	public List<ConditionalForwarderData> selectList() {
		final Database db = DaoUtil.getDbConfig();
		final List<ConditionalForwarderData> list = new ArrayList<>();
		// Rows come back sorted by domain.
		final RowSet rs = db.openRowSet("select * from conditional_forwarder order by domain");
		while (rs.next()) {
			final ConditionalForwarderData data = new ConditionalForwarderData();
			data.id = rs.getInt("id");
			data.domain = rs.getString("domain");
			data.ip = rs.getString("ip");
			list.add(data);
		}
		rs.close();
		db.close();
		return list;
	}

	public boolean delete(final int id) {
		final String sql = "delete from conditional_forwarder where id = ?";
		if (!DaoUtil.getDbConfig().updateThenClose(sql, new Object[] { id })) {
			logger.error("DB error!");
			return false;
		}
		// reclassifyService.b runs only after a successful write, so a DB error returns false without it.
		reclassifyService.b("conditional_forwarder");
		return true;
	}

	public boolean insert(final ConditionalForwarderData data) {
		// sanitize runs before checkParam, so the emptiness check sees the sanitized domain.
		data.sanitize();
		if (!checkParam(data))
			return false;
		final String sql = "insert into conditional_forwarder(domain, ip)"
				+ " values(?, ?)";
		// updateThenClose runs the statement and closes the connection in one call.
		if (!DaoUtil.getDbConfig().updateThenClose(sql,
				new Object[] { data.domain, data.ip })) {
			logger.error("DB error!");
			return false;
		}
		reclassifyService.b("conditional_forwarder");
		return true;
	}

}
