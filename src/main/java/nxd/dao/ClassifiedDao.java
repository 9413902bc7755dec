/*
 * Reads and clears the domain_classified results and the classified_stats summary through the
 * master connection from DaoUtil, and starts reclassification. Searches share the inherited
 * searchOption: addKw fills it, buildWhereClause turns it into a where clause, and both
 * selectCount and selectList apply that clause, so a count matches its pages. selectClassifiedOnly
 * and its count ignore searchOption and filter on category_id > 0 instead. Each row becomes a
 * ClassifiedData through fillData.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import nxd.classifier.ClassifierService;
import nxd.data.ClassifiedData;
import nxd.data.ClassifiedStatsData;
import dbutil.lib.Database;
import dbutil.lib.RowSet;
import dbutil.lib.StringUtils;
import nxd.service.ReclassifyService;

public class ClassifiedDao extends FirstDao {

	/**
	 * One value is applied to domain, title and category_name at once, but only while no search
	 * options are set; later calls are ignored.
	 */
	public void addKw(String value) {
		if (searchOption.size() > 0) {
			return;
		}

		searchOption.addKw("domain", value, 2);
		searchOption.addKw("title", value, 2);
		searchOption.addKw("category_name", value, 2);
	}

	/**
	 * Returns an empty string when there are no conditions, so queries read the whole table;
	 * otherwise it returns the conditions prefixed by " where ".
	 */
	private String buildWhereClause() {
		String where = this.searchOption.toSql(12);
		if (StringUtils.isEmpty(where)) {
			return "";
		}
		return " where " + where;
	}

	public int selectCount() {
		String where = this.buildWhereClause();
		int count;

		String sql = "select count(*) from domain_classified" + where;

		try (Database dbJahaslistMaster = DaoUtil.getDbJahaslistMaster()) {
			count = dbJahaslistMaster.queryInt(sql);
		}
		return count;
	}

	/**
	 * Reads the first stats row; if there is none, every field keeps its default. hitPercentage is
	 * an integer percent of classified over non-error domains: 30 classified of 110 total with 10
	 * errors gives 3000 / 100 = 30. When totalCount equals errorCount, the division throws and the
	 * percentage keeps its default.
	 */
	public ClassifiedStatsData getStats() {
		ClassifiedStatsData dto = new ClassifiedStatsData();

		String sql = "select * from classified_stats limit 1";

		RowSet rs;
		try (Database dbJahaslistMaster = DaoUtil.getDbJahaslistMaster()) {
			// A null resource is allowed in try-with-resources and is not closed, so the null
			// check inside still runs.
			try (RowSet ignored = rs = dbJahaslistMaster.queryRowSet(sql)) {
				if (rs != null) {
					dto.ctime = rs.getString("ctime");
					dto.totalCount = rs.getInt("total_count");
					dto.classifiedCount = rs.getInt("classified_count");
					dto.unclassifiedCount = rs.getInt("unclassified_count");
					dto.errorCount = rs.getInt("error_count");

					try {
						dto.hitPercentage = (dto.classifiedCount * 100) / (dto.totalCount - dto.errorCount);
					} catch (Exception e) {
					}
				}
			}
		}
		return dto;
	}

	public boolean delete(int id) {
		String sql = "delete from domain_classified where id = ?";

		try (Database dbJahaslistMaster = DaoUtil.getDbJahaslistMaster()) {
			dbJahaslistMaster.update(sql, id);
		}

		return true;
	}

	/**
	 * After the results are truncated, the stats table is reset to a single row with total_count
	 * 0, so getStats still finds a row.
	 */
	public boolean deleteAll() {
		String sql;

		try (Database dbJahaslistMaster = DaoUtil.getDbJahaslistMaster()) {
			// truncate
			sql = "truncate table domain_classified";
			dbJahaslistMaster.update(sql);

			// stats
			sql = "delete from classified_stats";
			dbJahaslistMaster.update(sql);

			sql = "insert into classified_stats(total_count) values(0)";
			dbJahaslistMaster.update(sql);
		}

		return true;
	}

	/**
	 * The reclassify service starts only if the classifier started, and the classifier's result is
	 * returned either way.
	 */
	public boolean reclassifyAll() {
		boolean result = ClassifierService.getInstance().start();
		if (result) {
			ReclassifyService.getInstance().start();
		}

		return result;
	}

	/**
	 * err_flag is turned into a boolean by the row set's str2bool; the other columns are copied as
	 * strings or ints.
	 */
	public ClassifiedData fillData(RowSet rs) {
		ClassifiedData dto = new ClassifiedData();

		// id
		dto.id = rs.getInt("id");

		// ctime
		dto.ctime = rs.getString("ctime");

		// domain
		dto.domain = rs.getString("domain");

		// last_url
		dto.lastUrl = rs.getString("last_url");

		// charset
		dto.charset = rs.getString("charset");

		// title
		dto.title = rs.getString("title");

		// description
		dto.description = rs.getString("description");

		// keywords
		dto.keywords = rs.getString("keywords");

		// body_text
		dto.bodyText = rs.getString("body_text");

		// reason
		dto.reason = rs.getString("reason");

		// category_id
		dto.categoryId = rs.getInt("category_id");

		// category_name
		dto.categoryName = rs.getString("category_name");

		// err_flag
		dto.errFlag = rs.str2bool("err_flag");

		return dto;
	}

	/**
	 * The offset comes from the inherited limit and page, and rows are listed newest id first
	 * under the same where clause as selectCount.
	 */
	public List<ClassifiedData> selectList() {
		String where = this.buildWhereClause();
		int offset = StringUtils.calcOffset(this.limit, this.page);
		List<ClassifiedData> list = new ArrayList<ClassifiedData>();

		String sql = "select * from domain_classified" + where;
		sql += String.format(" order by id desc limit %s, %s", offset, this.limit);

		ClassifiedData dto;

		try (Database dbJahaslistMaster = DaoUtil.getDbJahaslistMaster()) {
			try (RowSet rs = dbJahaslistMaster.openRowSet(sql)) {
				while (rs.next()) {
					dto = this.fillData(rs);
					list.add(dto);
				}
			}
		}

		return list;
	}

	/**
	 * The number of rows selectClassifiedOnly() pages through: domains with a category, without
	 * the keywords.
	 */
	public int selectClassifiedOnlyCount() {
		try (Database dbJahaslistMaster = DaoUtil.getDbJahaslistMaster()) {
			return dbJahaslistMaster.queryInt("select count(*) from domain_classified where category_id > 0");
		}
	}

	public List<ClassifiedData> selectClassifiedOnly() {
		int offset = StringUtils.calcOffset(this.limit, this.page);
		List<ClassifiedData> list = new ArrayList<ClassifiedData>();

		String sql = "select * from domain_classified where category_id > 0";
		sql += String.format(" order by id desc limit %s, %s", offset, this.limit);

		ClassifiedData dto;

		try (Database dbJahaslistMaster = DaoUtil.getDbJahaslistMaster()) {
			try (RowSet rs = dbJahaslistMaster.openRowSet(sql)) {
				while (rs.next()) {
					dto = this.fillData(rs);
					list.add(dto);
				}
			}
		}

		return list;
	}

	/**
	 * Returns null when no row has the id.
	 */
	public ClassifiedData selectOne(int id) {
		String sql = "select * from domain_classified where id = ?";
		RowSet rs;
		ClassifiedData dto;

		try (Database dbJahaslistMaster = DaoUtil.getDbJahaslistMaster()) {
			try (RowSet ignored = rs = dbJahaslistMaster.queryRowSet(sql, id)) {
				if (rs == null) {
					return null;
				}
				dto = this.fillData(rs);
			}
		}

		return dto;
	}

}
