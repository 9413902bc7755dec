/*
 * Stores domain redirections as source and destination pairs in the redirection table. insert
 * sanitizes, then validates, then writes; insert and delete each call changeNotifier with
 * "redirection" only when the statement succeeds. selectList returns every row ordered by src,
 * with no paging.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import nxd.data.RedirectionData;
import dbutil.lib.Database;
import dbutil.lib.RowSet;
import dbutil.lib.StringUtils;

public class RedirectionDao extends FirstDao {
	public int selectCount() {
		int count = 0;

		Database db = DaoUtil.getDbConfig();
		count = db.queryInt("select count(*) from redirection");
		db.close();
		return count;
	}

	public List<RedirectionData> selectList() {
		Database db = DaoUtil.getDbConfig();
		List<RedirectionData> drlst = new ArrayList<RedirectionData>();
		RowSet rs = db.openRowSet("select * from redirection order by src");
		while (rs.next()) {
			RedirectionData dr = new RedirectionData();
			dr.id = rs.getInt("id");
			dr.src = rs.getString("src");
			dr.dst = rs.getString("dst");
			drlst.add(dr);
		}
		rs.close();
		db.close();
		return drlst;
	}

	public boolean delete(int drid) {
		Database db = DaoUtil.getDbConfig();
		if (!db.updateThenClose("delete from redirection where id = ?", drid)) {
			logger.error("DB error!");
			return false;
		}

		changeNotifier.notifyChange("redirection");
		return true;
	}

	private boolean validateRedirection(RedirectionData redobj) {
		if (StringUtils.isEmpty(redobj.src)) {
			logger.error("RDcP, Source domain missing!");
			return false;
		}

		if (StringUtils.isEmpty(redobj.dst) || redobj.dst.indexOf('.') == -1) {
			logger.error("RDcP, Invalid destination IP or domain!");
			return false;
		}

		return true;
	}

	public boolean insert(RedirectionData redobj) {
		redobj.sanitize();

		// Validation runs after sanitize, so it checks the values that will be stored.
		if (!validateRedirection(redobj)) return false;

		Database db = DaoUtil.getDbConfig();
		if (!db.updateThenClose("insert into redirection(src, dst) values(?, ?)", redobj.src, redobj.dst)) {
			logger.error("DB error!");
			return false;
		}

		changeNotifier.notifyChange("redirection");
		return true;
	}
}
