/*
 * Serves the category list and the domain-to-category table for the configured blacklist source,
 * and also answers license queries and handles export and bulk import. Each category read branches
 * on AppConfig.blacklistType: types 4 and 5 read two in-memory entry lists with different column
 * layouts, type 8 yields nothing for counts and lists, and any other value queries the configured
 * category table. Domain adds and per-category deletes go through CategoryCustomDao. deleteAll and
 * importFile work on category_domain directly and then call reclassifyService.update with that
 * table name. Each database method opens and closes its own connection.
 */
package nxd.dao;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import admin.AppConfig;
import admin.AppPaths;
import admin.LicenseManager;
import nxd.category.BuiltinCategoryList;
import nxd.category.CategoryNameLookup;
import nxd.category.DefaultCategoryList;
import nxd.data.CategoryData;
import nxd.data.CategoryDomainData;
import dbutil.lib.Database;
import dbutil.lib.DateUtil;
import dbutil.lib.FileUtil;
import dbutil.lib.RowSet;
import dbutil.lib.StringUtils;

public class CategorySystemDao extends FirstDao {

	/**
	 * The count follows the same source selectList uses: the entry count for types 4 and 5, zero
	 * for type 8, and a count(*) on the configured category table otherwise.
	 */
	public int selectCount() {
		AppConfig config = AppConfig.getInstance();
		if (config.blacklistType == 4) {
			List<String[]> lines = DefaultCategoryList.getEntries();
			return lines.size();
		}
		if (config.blacklistType == 5) {
			List<String[]> lines = BuiltinCategoryList.getEntries();
			return lines.size();
		}
		// external (globlist)
		if (config.blacklistType == 8) {
			return 0;
		}

		// database
		Database dbConfig = DaoUtil.getDbConfig();
		int count = dbConfig.queryInt("select count(*) from " + AppConfig.getInstance().categoryTable);
		dbConfig.close();
		return count;
	}

	/**
	 * Type 4 entries carry id, name and description at indexes 0, 2 and 3, while type 5 entries
	 * carry them at 0, 1 and 2. Database rows come back sorted by name ignoring case, and the two
	 * list sources keep their entry order. For type 8 the result is an empty list, not null.
	 */
	public List<CategoryData> selectList() {
		List<CategoryData> list = new ArrayList<CategoryData>();

		AppConfig config = AppConfig.getInstance();

		if (config.blacklistType == 4) {
			List<String[]> lines = DefaultCategoryList.getEntries();
			for (String[] line : lines) {
				CategoryData category = new CategoryData();
				category.id = StringUtils.toInt(line[0].trim());
				category.name = line[2].trim();
				category.description = line[3].trim();
				list.add(category);
			}
			return list;
		}

		if (config.blacklistType == 5) {
			List<String[]> lines = BuiltinCategoryList.getEntries();
			for (String[] line : lines) {
				CategoryData category = new CategoryData();
				category.id = StringUtils.toInt(line[0].trim());
				category.name = line[1].trim();
				category.description = line[2].trim();
				list.add(category);
			}
			return list;
		}

		// external (globlist)
		if (config.blacklistType == 8) {
			return list;
		}

		// database
		Database dbConfig = DaoUtil.getDbConfig();
		RowSet rs = dbConfig.openRowSet("select * from " + AppConfig.getInstance().categoryTable + " order by lower(name)");
		while (rs.next()) {
			CategoryData category = new CategoryData();
			category.id = rs.getInt("id");
			category.name = rs.getString("name");
			category.description = rs.getString("description");
			list.add(category);
		}
		rs.close();
		dbConfig.close();

		return list;
	}

	/**
	 * The configuration is reloaded first, so a value written by updateBlacklistType or changed
	 * outside this process is seen; the other readers in this class use the value already loaded.
	 */
	public int getBlacklistType() {
		AppConfig config = AppConfig.getInstance();
		config.reload();
		return config.blacklistType;
	}

	public boolean isGloblist() {
		return this.getBlacklistType() == 8;
	}

	/**
	 * Like the other license queries here, this resets the shared manager's fields before reading
	 * from it.
	 */
	public boolean hasZveloLicense() {
		LicenseManager licenseManager = LicenseManager.getInstance();
		licenseManager.resetFields();
		return licenseManager.isType3Valid();
	}

	public boolean hasKomodiaLicense() {
		LicenseManager licenseManager = LicenseManager.getInstance();
		licenseManager.resetFields();
		return licenseManager.isType4();
	}

	public boolean isTrialLicense() {
		LicenseManager licenseManager = LicenseManager.getInstance();
		licenseManager.resetFields();
		return licenseManager.isFreeLicense();
	}

	/**
	 * Out-of-range values fall back to 5, so 2 or 9 both become 5. Type 3 is refused with false
	 * unless the type-3 license check passes.
	 */
	public boolean updateBlacklistType(int type) {
		if (type < 3 || type > 8) {
			type = 5;
		}

		if (type == 3 && !this.hasZveloLicense()) {
			logger.error("CSDuBT, Zvelo license required!");
			return false;
		}

		// globlist, keep a backup copy of the current blacklist file
		if (type == 8) {
			FileUtil.copyFile(AppPaths.blacklistFile, AppPaths.blacklistFile + ".bak");
		}

		// The property is written before the reload; in the other order the reload would pick up
		// the old value.
		FileUtil.updateProperty(AppPaths.configFile, "blacklist_type", type + "");
		AppConfig.getInstance().reload();

		return true;
	}

	/**
	 * An empty end date yields the placeholder 0000-00-00. Otherwise the stored yyyyMMdd string is
	 * reformatted as yyyy-MM-dd.
	 */
	public String getLicenseEndDate() {
		LicenseManager licenseManager = LicenseManager.getInstance();
		licenseManager.resetFields();
		String endDate = licenseManager.getEndDate();
		if (StringUtils.isEmpty(endDate)) {
			return "0000-00-00";
		}
		return DateUtil.convertFormat("yyyyMMdd", "yyyy-MM-dd", endDate);
	}

	public int getLicenseMaxUser() {
		LicenseManager licenseManager = LicenseManager.getInstance();
		licenseManager.resetFields();
		return licenseManager.getMaxUsers();
	}

	// add
	public boolean addDomain(CategoryDomainData domain) {
		// If the id is not among the system categories, the custom categories are searched. An id
		// found in neither is refused.
		CategoryData category = this.selectOne(domain.categoryId);
		if (category == null) {
			category = new CategoryCustomDao().selectOne(domain.categoryId);
		}
		if (category == null) {
			logger.error("CSDaD, No such category! - {}", domain.categoryId);
			return false;
		}

		// The category name found above is passed to CategoryCustomDao together with the current
		// blacklistType, and its result is returned unchanged.
		CategoryCustomDao categoryCustomDao = new CategoryCustomDao();
		boolean result = categoryCustomDao.addDomain(domain, category.name, AppConfig.getInstance().blacklistType);

		return result;
	}

	// delete
	public boolean deleteDomain(int id) {
		CategoryCustomDao categoryCustomDao = new CategoryCustomDao();
		return categoryCustomDao.deleteDomain(id);
	}

	/**
	 * The id is treated as a category id, and all domains of that category are removed through
	 * deleteDomainAll.
	 */
	public boolean delete(int id) {
		return this.deleteDomainAll(id);
	}

	public boolean deleteDomainAll(int catId) {
		CategoryCustomDao categoryCustomDao = new CategoryCustomDao();
		return categoryCustomDao.deleteDomainAll(catId);
	}

	/**
	 * Only domains with category_id below 100 are removed, the same range exportFile treats as
	 * system ids; rows with ids of 100 and above stay. The method returns true whenever no
	 * exception is thrown.
	 */
	public boolean deleteAll() {
		String sql;

		sql = "delete from category_domain where category_id < 100";
		try (Database dbConfig = DaoUtil.getDbConfig()) {
			dbConfig.update(sql);
		}

		sql = "category_domain";
		reclassifyService.update(sql);

		return true;
	}

	/**
	 * A linear search of the type 4 list that returns null when no entry has the id. Unlike
	 * selectList, it sets systemFlag on the result.
	 */
	private CategoryData findSystemCategory(int id) {
		List<String[]> lines = DefaultCategoryList.getEntries();
		for (String[] line : lines) {
			int rowId = StringUtils.toInt(line[0].trim());
			if (rowId == id) {
				CategoryData category = new CategoryData();
				category.id = rowId;
				category.name = line[2].trim();
				category.description = line[3].trim();
				category.systemFlag = true;
				return category;
			}
		}

		return null;

	}

	/**
	 * The same search over the type 5 list, with name and description one column earlier.
	 */
	private CategoryData findCustomSystemCategory(int id) {
		List<String[]> lines = BuiltinCategoryList.getEntries();
		for (String[] line : lines) {
			int rowId = StringUtils.toInt(line[0].trim());
			if (rowId == id) {
				CategoryData category = new CategoryData();
				category.id = rowId;
				category.name = line[1].trim();
				category.description = line[2].trim();
				category.systemFlag = true;
				return category;
			}
		}

		return null;

	}

	private CategoryData readCategory(RowSet rs) {
		CategoryData category = new CategoryData();
		category.id = rs.getInt("id");
		category.name = rs.getString("name");
		category.description = rs.getString("description");

		return category;
	}

	/**
	 * Types 4 and 5 search the in-memory lists. Any other type, including 8, queries the category
	 * table, so type 8 is not treated as empty here the way it is in selectList. A null row set
	 * means no row, and null is returned.
	 */
	public CategoryData selectOne(int id) {
		if (AppConfig.getInstance().blacklistType == 4) {
			return this.findSystemCategory(id);
		}

		if (AppConfig.getInstance().blacklistType == 5) {
			return this.findCustomSystemCategory(id);
		}

		// database
		CategoryData category;

		Database dbConfig = DaoUtil.getDbConfig();
		RowSet rs = dbConfig.queryRowSet("select * from " + AppConfig.getInstance().categoryTable + " where id = ?", new Object[] { id });
		if (rs == null) {
			dbConfig.close();
			return null;
		}

		// readCategory copies id, name and description without setting systemFlag.
		category = this.readCategory(rs);
		rs.close();
		dbConfig.close();

		return category;
	}

	public boolean exportFile(String name) {
		return this.exportFile(name, true);
	}

	/**
	 * The name is resolved under the export directory and normalized. A name such as "../x" lands
	 * outside it, and an empty name resolves to the directory itself; both return false before any
	 * file is opened.
	 */
	public boolean exportFile(String name, boolean systemOnly) {
		CategoryNameLookup categoryNameLookup = CategoryNameLookup.getInstance();
		String filename = AppPaths.exportDir + "/" + name;
		try {
			Path baseDir = Paths.get(AppPaths.exportDir + "/").toAbsolutePath().normalize();
			Path target = Paths.get(filename).toAbsolutePath().normalize();
			if (!target.startsWith(baseDir) || target.equals(baseDir)) {
				return false;
			}
			// Each row is written as domain,categoryName, with a newline between rows and none
			// after the last. systemOnly selects ids up to 99; otherwise ids above 99 are written,
			// ordered by category id.
			try (BufferedWriter output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filename), "UTF-8"))) {
				String sql = "select * from category_domain where category_id <= 99 order by category_id";
				if (!systemOnly) {
					sql = "select * from category_domain where category_id >99 order by category_id";
				}

				int k = 0;
				try (Database dbConfig = DaoUtil.getDbConfig()) {
					try (RowSet rs = dbConfig.openRowSet(sql)) {
						while (rs.next()) {
							String domain = rs.getString("domain");
							String category = categoryNameLookup.getNameById(rs.getInt("category_id"));

							// row
							k++;
							if (k > 1) {
								output.write("\n");
							}

							// domain
							output.write(domain);
							output.write(",");
							// category
							output.write(category);
						}
					}
				}
			}
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Reads domain,categoryName lines, the format exportFile writes, and upserts each one into
	 * category_domain: an existing domain gets its category replaced, and a new one is inserted.
	 * It returns the number of lines applied, while row counts every line read, including skipped
	 * ones.
	 */
	public int importFile(String filename) {
		CategoryNameLookup categoryNameLookup = CategoryNameLookup.getInstance();
		int row = 0;
		int execCount = 0;
		String line;
		String info[];
		String domain;
		String categoryName;
		int categoryId;
		int count;

		Database dbConfig = DaoUtil.getDbConfig();

		// statement
		String countSql = "select count(*) from category_domain where domain = ?";
		String insertSql = "insert into category_domain(domain, category_id) values(?, ?)";
		String updateSql = "update category_domain set category_id = ? where domain = ?";

		try {
			try (BufferedReader bufRead = new BufferedReader(new InputStreamReader(new FileInputStream(filename), "UTF-8"))) {
				while ((line = bufRead.readLine()) != null) {
					row++;

					// Every 20000 rows the connection is closed and reopened after a half-second
					// pause, so one connection does not carry the whole file.
					if (row % 20000 == 0) {
						if (dbConfig != null) {
							dbConfig.close();
						}
						StringUtils.sleep(500);
						dbConfig = DaoUtil.getDbConfig();
					}
					if (row > 0 && row % 1000 == 0) {
						logger.info("CategorySystemDao.importFile, Processsing = {}", row);
					}

					// Lines that don't split into exactly two fields are skipped, such as
					// "a.com,news,x" or a line with no comma. Java's split drops trailing empty
					// strings, so "a.com," gives one field and is skipped too.
					info = line.split(",");
					if (info.length != 2) {
						continue;
					}

					domain = info[0];
					categoryName = info[1];
					categoryId = categoryNameLookup.getIdByName(categoryName);
					// A category name the lookup doesn't know comes back as 0 here; that line is
					// logged and skipped.
					if (categoryId == 0) {
						logger.info("CategorySystemDao.importFile, Couldn't find the category, catname = {}, domain = {}.", categoryName, domain);
						continue;
					}

					// exist
					count = dbConfig.queryInt(countSql, domain);
					if (count > 0) {
						dbConfig.update(updateSql, categoryId, domain);
					} else {
						// add
						dbConfig.update(insertSql, domain, categoryId);
					}

					execCount++;
				}
			}
		} catch (Exception e) {
			logger.error("CategorySystemDao.importFile, {}", e.toString());
		}

		if (dbConfig != null) {
			dbConfig.close();
		}

		if (row > 0) {
			logger.info("CategorySystemDao.importFile, Processed data = {}", row);
		}

		// The running server reloads category_domain, as after a single add.
		reclassifyService.update("category_domain");

		return execCount;
	}

}
