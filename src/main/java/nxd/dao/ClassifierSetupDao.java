/*
 * Reads and writes the classifier_setup settings row. Boolean settings are stored as strings and
 * converted with str2bool on read and bool2str on write. After a successful update,
 * reclassifyService.b("classifier_setup") is called.
 */
package nxd.dao;

import nxd.data.ClassifierSetupData;
import dbutil.lib.Database;
import dbutil.lib.RowSet;
import dbutil.lib.StringUtils;

public class ClassifierSetupDao extends FirstDao {

	public ClassifierSetupData selectOne() {
		final ClassifierSetupData data = new ClassifierSetupData();
		final String sql = "select * from classifier_setup";
		// queryRowSet's result is read directly without next(), so the values come from the row it
		// is positioned on.
		try (final Database db = DaoUtil.getDbConfig();
				final RowSet rs = db.queryRowSet(sql)) {
			data.dnsTestTimeout = rs.getInt("dns_test_timeout");
			data.httpConnTimeout = rs.getInt("http_conn_timeout");
			data.httpReadTimeout = rs.getInt("http_read_timeout");
			data.classifiedRetentionDays = rs.getInt("classified_retention_days");
			data.disableDomainPatternDic = rs.str2bool("disable_domain_pattern_dic");
			data.disableClassification = rs.str2bool("disable_classification");
			data.repositoryUrl = rs.getString("repository_url");
			data.enableAutoUpdate = rs.str2bool("enable_auto_update");
			data.keepHtmlText = rs.str2bool("keep_html_text");
			data.disableDefaultRepository = rs.str2bool("disable_default_repository");
			data.disableCloudClassifier = rs.str2bool("disable_cloud_classifier");
			data.randomDomainAttackDetect = rs.str2bool("random_domain_attack_detect");
		}
		return data;
	}

	public boolean update(final ClassifierSetupData data) {
		data.sanitize();
		// The statement has no where clause, so it rewrites every row of classifier_setup.
		String sql = "update classifier_setup set dns_test_timeout = ?, http_conn_timeout = ?, http_read_timeout = ?";
		sql += ", classified_retention_days = ?, disable_domain_pattern_dic = ?, disable_classification = ?";
		sql += ", repository_url = ?, enable_auto_update = ?, keep_html_text = ?, disable_default_repository = ?";
		sql += ", disable_cloud_classifier = ?";
		sql += ", random_domain_attack_detect = ?";
		try (final Database db = DaoUtil.getDbConfig()) {
			// The parameter array must list values in the same order as the columns in the SQL
			// built above. Reordering either side silently stores values in the wrong columns.
			if (!db.update(sql,
					new Object[] { data.dnsTestTimeout, data.httpConnTimeout,
							data.httpReadTimeout,
							data.classifiedRetentionDays,
							StringUtils.bool2str(data.disableDomainPatternDic),
							StringUtils.bool2str(data.disableClassification),
							data.repositoryUrl,
							StringUtils.bool2str(data.enableAutoUpdate),
							StringUtils.bool2str(data.keepHtmlText),
							StringUtils.bool2str(data.disableDefaultRepository),
							StringUtils.bool2str(data.disableCloudClassifier),
							StringUtils.bool2str(data.randomDomainAttackDetect) })) {
				logger.error("DB error!");
				return false;
			}
		}
		// Reached only when the update succeeded. A DB error returns false without this call.
		reclassifyService.b("classifier_setup");
		return true;
	}

}
