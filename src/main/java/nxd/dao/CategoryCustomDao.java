package nxd.dao;

import nxd.data.CategoryData;
import nxd.data.CategoryDomainData;
import dbutil.lib.Database;
import dbutil.lib.DateUtil;
import dbutil.lib.InputValidator;
import dbutil.lib.RowSet;
import dbutil.lib.StringUtils;

/**
 * Custom categories (category_custom, ids above 99) and the domains the admin puts in a category
 * (category_domain, one category per domain; a leading "*." takes in the subdomains). A domain put
 * in a system category (id up to 99) is also recorded in recat, from which RecatManager later
 * reports it to the vendor's recategorisation service.
 */
public class CategoryCustomDao extends FirstDao {

    /**
     * The custom category, or null.
     */
    public CategoryData selectOne(int id) {
        try (Database db = DaoUtil.getDbConfig();
                RowSet rs = db.queryRowSet("select * from category_custom where id = ?", id)) {
            if (rs == null) {
                return null;
            }
            CategoryData category = new CategoryData();
            category.id = rs.getInt("id");
            category.name = rs.getString("name");
            return category;
        }
    }

    /**
     * Puts the domain in the category, moving it out of any other one.
     */
    public boolean addDomain(CategoryDomainData data, String categoryName, int blacklistType) {
        // Normalised before the checks and the write, so " Example.COM" and "example.com" are the
        // same row; null becomes "".
        String domain = StringUtils.nullToEmpty(data.domain).trim().toLowerCase();

        if (!InputValidator.isValidWhitelistDomain(domain)) {
            logger.error("CCDaD, Invalid domain! - {}", domain);
            return false;
        }
        if (ParamTest.isDupCategoryDomain(domain, data.categoryId)) {
            logger.error("CCDaD, Domain already exists! - {}", domain);
            return false;
        }
        if (ParamTest.hasMaxCustomDomain()) {
            logger.error("CCDaD, Too many domains!");
            return false;
        }

        try (Database db = DaoUtil.getDbConfig()) {
            // key(domain) keeps one row per domain: merging a listed domain replaces its category,
            // which is how it moves out of the old one.
            String sql = "merge into category_domain(domain, category_id) key(domain) values(?, ?)";
            if (!db.update(sql, domain, data.categoryId)) {
                logger.error("DB error!");
                return false;
            }
            // Ids below 100 are system categories. The recat insert's result isn't checked, so a
            // failed insert doesn't fail the add.
            if (data.categoryId < 100) {
                sql = "insert into recat(ctime, domain, category_id, category_name, blacklist_type, score)"
                        + " values(?, ?, ?, ?, ?, 0)";
                // ctime holds minutes (yyyyMMddHHmm); score starts at 0.
                db.update(sql, DateUtil.now("yyyyMMddHHmm"), domain, data.categoryId, categoryName, blacklistType);
            }
        }

        // Reached only after the category_domain write succeeded.
        reclassifyService.b("category_domain");
        return true;
    }

    public boolean deleteDomain(int id) {
        // Only category_domain changes here and in deleteDomainAll; the domains' recat rows stay.
        if (!DaoUtil.getDbConfig().updateThenClose("delete from category_domain where id = ?", id)) {
            logger.error("DB error!");
            return false;
        }
        reclassifyService.b("category_domain");
        return true;
    }

    public boolean deleteDomainAll(int categoryId) {
        if (!DaoUtil.getDbConfig().updateThenClose("delete from category_domain where category_id = ?", categoryId)) {
            logger.error("DB error!");
            return false;
        }
        reclassifyService.b("category_domain");
        return true;
    }
}
