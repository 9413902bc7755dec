/*
 * Manages the classifier_ruleset table: filtered and paged listing, validated insert, update and
 * delete, and a comma-separated text export and import. Counting and listing share buildSelectSql,
 * which wraps the pool-supplied ruleset query in a subselect only when searchOption yields a
 * filter. Delete, insert, update, import and restore call
 * reclassifyService.b("classifier_ruleset"), while resetHits does not. The single-rule insert,
 * update and the one-argument importFile also bump classifier_setup.mod_cnt. The two-argument
 * importFile does not bump mod_cnt.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import admin.AppPaths;
import admin.DbPool;
import nxd.data.ClassifierRulesetData;
import dbutil.lib.Database;
import dbutil.lib.FileUtil;
import dbutil.lib.RowSet;
import dbutil.lib.StringUtils;
import nxd.task.RulesetRestoreTask;

public class ClassifierRulesetDao extends FirstDao {

	/**
	 * Only the first keyword is registered: once searchOption holds any term, later calls return
	 * without adding. The same keyword is added for both the keyword and category_name columns
	 * with the same mode argument.
	 */
	public void addKw(final String keyword) {
		if (searchOption.size() > 0)
			return;
		searchOption.addKw("keyword", keyword, 2);
		searchOption.addKw("category_name", keyword, 2);
	}

	/**
	 * Returns an empty string when searchOption produces no condition, so callers can detect "no
	 * filter" and keep the base query unchanged.
	 */
	private String buildWhereClause() {
		String where = searchOption.toSql(12);
		if (StringUtils.isEmpty(where))
			return "";
		return " where " + where;
	}

	private String buildSelectSql() {
		final String baseSql = DbPool.getRulesetSelectSql();
		final String whereClause = buildWhereClause();
		if (StringUtils.isEmpty(whereClause))
			return baseSql;
		// The filter is applied to the base query's result rows through a subselect, so the
		// pool-supplied SQL is never edited.
		return "select * from (" + baseSql + ")" + whereClause;
	}

	public int selectCount() {
		try (final Database db = DaoUtil.getDbConfig()) {
			final String selectSql = buildSelectSql();
			// Counting over the same filtered select makes the total match what selectList pages
			// through, regardless of page and limit.
			return db.queryInt("select count(*) from (" + selectSql + ")");
		}
	}

	public boolean delete(final int id) {
		final String sql = "delete from classifier_ruleset where id = ?";
		try (final Database db = DaoUtil.getDbConfig()) {
			db.update(sql, new Object[] { id });
		}
		this.reclassifyService.b("classifier_ruleset");
		return true;
	}

	public boolean deleteAll() {
		final String sql = "delete from classifier_ruleset";
		try (final Database db = DaoUtil.getDbConfig()) {
			db.update(sql);
		}
		this.reclassifyService.b("classifier_ruleset");
		return true;
	}

	public boolean resetHits() {
		final String sql = "update classifier_ruleset set hits = 0";
		try (final Database db = DaoUtil.getDbConfig()) {
			db.update(sql);
		}
		return true;
	}

	/**
	 * Copies the row rs is currently on into a new object and does not advance the cursor, so
	 * selectList drives iteration.
	 */
	public ClassifierRulesetData fillData(final RowSet rs) {
		final ClassifierRulesetData data = new ClassifierRulesetData();
		data.id = rs.getInt("id");
		data.target = rs.getString("target");
		data.keyword = rs.getString("keyword");
		data.points = rs.getInt("points");
		data.hits = rs.getInt("hits");
		data.categoryId = rs.getInt("category_id");
		data.categoryName = rs.getString("category_name");
		return data;
	}

	public List<ClassifierRulesetData> selectList() {
		// The offset comes from the shared limit and page fields, which exportFile overwrites
		// before calling this method.
		final int start = StringUtils.calcOffset(limit, page);
		final List<ClassifierRulesetData> list = new ArrayList<>();
		final String selectSql = buildSelectSql();
		// The trailing id sort breaks ties between rules with equal category and points, so page
		// boundaries stay stable.
		final String pagedSql = selectSql + String.format(
				" order by category_name asc, points desc, id asc limit %s, %s",
				start, limit);
		try (final Database db = DaoUtil.getDbConfig();
				final RowSet rs = db.openRowSet(pagedSql)) {
			while (rs.next()) {
				final ClassifierRulesetData data = fillData(rs);
				list.add(data);
			}
		}
		return list;
	}

	public boolean exportFile(final String fileName) {
		// These field assignments persist after the call, so a later selectList on the same object
		// also gets page 0 with a limit of 100,000.
		page = 0;
		limit = 100_000;
		final List<ClassifierRulesetData> list = selectList();
		final StringBuilder sb = new StringBuilder();
		int count = 0;
		for (final ClassifierRulesetData data : list) {
			// Keywords are converted to file form here, and importFile reverses this with
			// toDbKeyword.
			data.keyword = ClassifierRulesetData.toFileKeyword(data.keyword);
			// The separator is added only before the second and later records, so the output has
			// no trailing newline.
			if (count++ > 0)
				sb.append("\n");
			sb.append(String.format("%s,%s,%s,%s", data.target, data.keyword,
					data.points, data.categoryId));
		}
		return FileUtil.writeFile(AppPaths.exportDir + "/" + fileName, sb.toString().trim(),
				"UTF-8");
	}

	/**
	 * Each kept line yields one rule. For example, "T,foo,10,3" gives target T, keyword foo in DB
	 * form, 10 points and category 3. That line is skipped if category 3 is not in the category
	 * map.
	 */
	public int importFile(final String localFilePath, final boolean deleteAllRulesetFlag) {
		if (deleteAllRulesetFlag) {
			if (!deleteAll()) {
				return 0;
			}
		}
		int count = 0;
		final Map<Integer, String> categoryMap = DaoUtil.getJahasCategoryMap();
		final String[] lines = FileUtil.readLines(localFilePath, "UTF-8");
		for (final String line : lines) {
			final String trimmedLine = line.trim();
			if (StringUtils.isEmpty(trimmedLine))
				continue;
			if (trimmedLine.startsWith("#"))
				continue;
			final String[] ss = trimmedLine.split(",");
			// Lines that do not split into exactly four fields are skipped silently. A keyword
			// containing a comma therefore cannot be imported.
			if (ss.length != 4)
				continue;
			final ClassifierRulesetData data = new ClassifierRulesetData();
			data.target = ss[0];
			data.keyword = ss[1];
			data.points = StringUtils.toInt(ss[2]);
			data.categoryId = StringUtils.toInt(ss[3]);
			data.keyword = ClassifierRulesetData.toDbKeyword(data.keyword);
			// categoryMap is loaded once before the loop, so every line is checked against the
			// same snapshot.
			if (!categoryMap.containsKey(data.categoryId)) {
				logger.info("CRDiF, Category not found! - {}", data.keyword);
				continue;
			}
			if (!ParamTest.isValidClassificationRule(data.keyword)) {
				logger.info("CRDiF, Invalid RegEx! - {}", data.keyword);
				continue;
			}
			// Passes false so each row does not trigger its own reclassifyService.b call; the call is made once
			// after the loop.
			if (!insert(data, false)) {
				continue;
			}
			count++;
		}
		// This runs even when no line was inserted.
		reclassifyService.b("classifier_ruleset");
		return count;
	}

	/**
	 * Always clears every rule before importing. mod_cnt is bumped only when at least one row was
	 * inserted.
	 */
	public int importFile(final String localFilePath) {
		final int count = importFile(localFilePath, true);
		if (count > 0)
			bumpModCount();
		return count;
	}

	/**
	 * Shared by insert and update. It covers format checks only, not duplicates or categories.
	 */
	private boolean checkRule(final ClassifierRulesetData data) {
		if (StringUtils.isEmpty(data.keyword)) {
			logger.error("CRDcP, Invalid keyword!");
			return false;
		}
		// empty alternatives are not allowed in a rule
		if (data.keyword.contains("||") || data.keyword.contains("(|")
				|| data.keyword.contains("|)")) {
			logger.error("CRDcP, Invalid keyword!");
			return false;
		}
		if (!ParamTest.isValidClassificationRule(data.keyword)) {
			logger.error("CRDcP, {}", "Not a valid classfication rule.");
			return false;
		}
		return true;
	}

	/**
	 * A categoryId of 0 is rejected even if the category map contains key 0. Duplicates are
	 * matched on target, keyword and category together.
	 */
	private boolean checkRuleForInsert(final ClassifierRulesetData data) {
		if (!checkRule(data))
			return false;
		if (ParamTest.isDupClassificationRule(data.target, data.keyword,
				data.categoryId)) {
			logger.error("CRDcPI, Rule already exists! - {}", data.keyword);
			return false;
		}
		final Map<Integer, String> categoryMap = DaoUtil.getJahasCategoryMap();
		if (data.categoryId == 0 || !categoryMap.containsKey(data.categoryId)) {
			logger.error("CRDcPI, Invalid category!");
			return false;
		}
		return true;
	}

	public boolean insert(final ClassifierRulesetData data,
			final boolean _restartDnsFlag) {
		// sanitize runs before validation, so the checks and the stored values both see the
		// sanitized fields.
		data.sanitize();
		if (!checkRuleForInsert(data))
			return false;
		final String sql = "insert into classifier_ruleset(target, keyword, points, category_id) "
				+ "values(?, ?, ?, ?)";
		try (final Database db = DaoUtil.getDbConfig()) {
			db.update(sql, new Object[] { data.target, data.keyword,
					data.points, data.categoryId });
		}
		if (_restartDnsFlag)
			this.reclassifyService.b("classifier_ruleset");
		return true;
	}

	private void bumpModCount() {
		final String sql = "update classifier_setup set mod_cnt = mod_cnt + 1";
		try (final Database db = DaoUtil.getDbConfig()) {
			db.update(sql);
		}
	}

	/**
	 * Public entry for a single rule. It triggers reclassifyService.b and bumps mod_cnt only when
	 * the insert passed validation.
	 */
	public boolean insert(final ClassifierRulesetData data) {
		final boolean r = insert(data, true);
		if (r)
			bumpModCount();
		return r;
	}

	/**
	 * Only keyword and points change, so target and category_id of the row are kept. Duplicate and
	 * category checks are not applied here.
	 */
	public boolean update(final ClassifierRulesetData data) {
		data.sanitize();
		if (!checkRule(data))
			return false;
		final String sql = "update classifier_ruleset set keyword = ?, points = ? where id = ?";
		try (final Database db = DaoUtil.getDbConfig()) {
			db.update(sql, new Object[] { data.keyword, data.points, data.id });
		}
		bumpModCount();
		this.reclassifyService.b("classifier_ruleset");
		return true;
	}

	public Map<String, String> getTargetMap() {
		// LinkedHashMap keeps the entries in the order T, A, D, K, P, X.
		final Map<String, String> map = new LinkedHashMap<>();
		map.put("T", "TITLE");
		map.put("A", "DOMAIN");
		map.put("D", "DESCRIPTION");
		map.put("K", "KEYWORDS");
		map.put("P", "DTDK TEXT");
		map.put("X", "BODY TEXT");
		return map;
	}

	public Map<Integer, String> getJahasCategoryMap() {
		return DaoUtil.getJahasCategoryMap();
	}

	/**
	 * reclassifyService.b runs only when the task reports success. mod_cnt is not bumped here.
	 */
	public boolean restoreDefault() {
		final RulesetRestoreTask task = new RulesetRestoreTask();
		if (task.execute()) {
			reclassifyService.b("classifier_ruleset");
			return true;
		}
		return false;
	}

}
