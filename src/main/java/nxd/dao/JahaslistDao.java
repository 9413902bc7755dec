/*
 * Manages the domain_jahas table, which maps domains to categories. It supports keyword search
 * with paging, insert, delete and truncation, and export to and import from compressed
 * comma-separated files. For a search, call addKw first; selectCount and selectList then read the
 * searchOption, limit and page inherited from FirstDao. On a master node, insert and delete also
 * queue each change for cluster sync. Export first merges the configured category_domain entries
 * into the table. The import methods unzip .nxz files, write each valid line, and (in importFile)
 * trigger reclassification once rows were written.
 */
package nxd.dao;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.lingala.zip4j.exception.ZipException;

import admin.AppConfig;
import admin.AppPaths;
import nxd.daemon.ClusterSync;
import nxd.data.CategoryDomainData;
import nxd.data.JahaslistData;
import dbutil.lib.Database;
import dbutil.lib.DateUtil;
import dbutil.lib.FileUtil;
import dbutil.lib.InputValidator;
import dbutil.lib.RowSet;
import dbutil.lib.StringUtils;
import nxd.service.ReclassifyService;
import nxd.data.CategoryDomainWriter;
import nxd.util.DateFormatter;
import nxd.util.ZipUtil;

public class JahaslistDao extends FirstDao {
	public void addKw(String kw) {
		// Only the first keyword counts: once any search option exists, later calls are ignored.
		if (searchOption.size() > 0) return;
		
		// A keyword with a leading "__" loses that prefix and is searched with LIKE instead of
		// POST_LIKE.
		if (kw.startsWith("__")) {
			kw = kw.replaceFirst("__", "");
			searchOption.addKw("domain", kw, SearchOption.LIKE);
		} else {
			searchOption.addKw("domain", kw, SearchOption.POST_LIKE);
		}
	}
	
	private String buildWhereClause() {
		// Keyword conditions are joined with OR; with no keyword the clause is empty and
		// selectCount covers the whole table.
		String where = searchOption.toSql(SearchOption.OR);
		if (StringUtils.isEmpty(where)) return "";
		return " where " + where;
	}
	
	public int selectCount() {
		String where = buildWhereClause();
		
		try (Database db = DaoUtil.getDbJahaslistMaster()) {
			String sql = "select count(*) from domain_jahas" + where;
			return db.queryInt(sql);
		}
	}
	
	private JahaslistData mapRow(RowSet rs) {
		JahaslistData data = new JahaslistData();
		data.id = rs.getInt("id");
		data.domain = rs.getString("domain");
		// The category column is read as text and converted to an int, and the display name is
		// looked up from that id.
		data.categoryId = StringUtils.toInt(rs.getString("category"));
		data.categoryName = DaoUtil.getJahasCategoryName(data.categoryId);
		return data;
	}
	
	public List<JahaslistData> selectList() {
		List<JahaslistData> list = new ArrayList<>();
		// Unlike selectCount, no keyword means an empty list rather than the whole table.
		if (searchOption.size() == 0) return list;
		
		String where = buildWhereClause();
		// Rows come newest id first, paged by the offset derived from the inherited limit and
		// page.
		int offset = StringUtils.calcOffset(limit, page);
		String sql = "select * from domain_jahas" + where;
		sql += String.format(" order by id desc limit %s, %s", offset, limit);
		
		try (Database db = DaoUtil.getDbJahaslistMaster()) {
			
			try (RowSet rs = db.openRowSet(sql)) {
				while (rs.next()) {
					list.add(mapRow(rs));
				}
			}			
		}
		
		return list;
	}
		
	public boolean delete(int id) {
		try (Database db = DaoUtil.getDbJahaslistMaster()) {
			String sql = "select * from domain_jahas where id = ?";
			
			// The row is read before it is deleted so that its domain and category can be queued
			// for other nodes as action 2.
			try (RowSet rs = db.queryRowSet(sql, id)) {
				String domain = rs.getString("domain");
				int categoryId = StringUtils.toInt(rs.getString("category"));
				
				if (GlobalDao.isMasterNode()) {
					sql = "insert into cluster_sync(domain, category_id, action) values(?, ?, 2)";
					db.update(sql, domain, categoryId);
				}
			}
			
			// The delete runs on every node; only the sync queue entry depends on being master.
			sql = "delete from domain_jahas where id = ?";
			db.update(sql, id);
		}
		
		return true;
	}
	
	public boolean deleteAll() {
		// Truncation removes every row and queues nothing for cluster sync.
		String sql = "truncate table domain_jahas";
		try (Database db = DaoUtil.getDbJahaslistMaster()) {
			db.update(sql);
		}
		return true;
	}
	
	public boolean insert(JahaslistData data) {
		data.sanitize();
		
		// The domain field may hold several domains separated by whitespace; each is checked and
		// merged on its own, and entries without a dot are logged and skipped.
		String domains[] = data.domain.split("\\s+");
		
		for (String domain : domains) {
			domain = domain.trim();
			
			if (!InputValidator.isValidDomain(domain)
					|| !domain.contains(".")) {
				logger.info("JDi, Invalid domain! - {}", domain);
				continue;
			}
			
			try (Database db = DaoUtil.getDbJahaslistLocal()) {
				// Merging keyed on domain changes the category of an existing domain instead of
				// adding a duplicate row.
				String sql = "merge into domain_jahas(domain, category) key(domain) values(?, ?)";
				db.update(sql, domain, data.categoryId + "");
				
				if (GlobalDao.isMasterNode()) {
					ClusterSync.queueDomainAdd(db, domain, data.categoryId);
				}
			} catch (Exception ex) {
				// A database failure stops the loop and returns false; domains merged before it
				// stay written.
				return false;
			}
		}
		
		return true;
	}
	
	public Map<Integer, String> getJahasCategoryMap() {
		return DaoUtil.getJahasCategoryMap();
	}

	private void mergeToJahaslist() {
		if (AppConfig.getInstance().blacklistType != 5) { // only apply to Custom with Jahaslist
			logger.info("JahaslistDao.mergeToJahaslist, We don't merge custom classified domains as we are not using Jahaslist!");
			return;
		}
		
		List<CategoryDomainData> list = new ArrayList<>();
		
		// load configured domains
		String sql = "select * from category_domain where category_id < 99";
		
		try (Database db = DaoUtil.getDbConfig();
				RowSet rs = db.openRowSet(sql)) {
			
			while (rs.next()) {
				CategoryDomainData data = new CategoryDomainData();
				data.categoryId = rs.getInt("category_id");
				data.domain = rs.getString("domain");

				// skip other category IDs
				String categoryName = DaoUtil.getJahasCategoryName(data.categoryId);
				
				if (StringUtils.isEmpty(categoryName)) {
					continue;
				} else {
					// replace www
					data.domain = data.domain.replaceFirst("^www\\.", "");
					
					// replace wildcard
					data.domain = data.domain.replaceFirst("^\\*\\.", "");
				}
				
				list.add(data);
			}
		}
		
		// merge into jahaslist
		sql = "merge into domain_jahas(domain, category) key(domain) values(?, ?)";
		
		try (Database db = DaoUtil.getDbJahaslistMaster()) {
			
			for (CategoryDomainData data : list) {
				if (!InputValidator.isValidDomain(data.domain)) {
					logger.info("JDmTJ, Invalid domain! - {}", data.domain);
					continue;
				}
				
				db.update(sql, data.domain, data.categoryId);
			}
		}
	}
	
	public String exportFile() {
		// merge to jahaslist
		this.mergeToJahaslist();
		
		// The name carries the current time to the minute. The plain file is deleted in finally
		// whether zipping succeeds or not, and an empty return string signals failure.
		String fileName = "jahaslist_" + DateUtil.formatNow("yyyyMMddHHmm");
		String filePath = AppPaths.dataDir + "/" + fileName;
		String zipPath = AppPaths.dataDir + "/" + fileName + ".nxz";
		
		try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath), "UTF-8"))) {
			String sql = "select * from domain_jahas order by domain";
			
			try (Database db = DaoUtil.getDbJahaslistMaster()) {
				
				try (RowSet rs = db.openRowSet(sql)) {
					int i = 0;
					
					while (rs.next()) {
						String domain = rs.getString("domain");
						String categoryId = rs.getString("category");
						
						// Lines are joined by a newline with none trailing, each in the form
						// "domain,category".
						if (i++ > 0) {
							bw.write("\n");
						}
						
						bw.write(domain);
						bw.write(",");
						bw.write(categoryId);
					}
				}
			}
			
			bw.flush();
			ZipUtil.zip(filePath, zipPath, "nxz1283%T");
		} catch (Exception ex) {
			logger.error("JahaslistDao.exportFile, {}", ex.toString());
			return "";
		} finally {
			// delete original file
			FileUtil.delete(filePath);
		}
		
		return zipPath;
	}	
	
	public int importFile(String filePath) {
		// Defaults to the master database and deletes the unpacked file afterwards.
		return importFile(filePath, false, true);
	}
	
	public int importFile(String filePath, boolean clientMode) {
		return importFile(filePath, clientMode, true);
	}
	
	/**
	 * clientMode selects the local database instead of the master; sendApi only decides whether
	 * the unpacked file is deleted afterwards. A .nxz source is deleted after unzipping even when
	 * unzipping fails.
	 */
	public int importFile(String filePath, boolean clientMode, boolean sendApi) {
		String srcPath = filePath;
		
		if (filePath.endsWith(".nxz")) {
			try {
				filePath = ZipUtil.unzip(srcPath, "nxz1283%T");
			} catch (ZipException ex) {
				logger.error("JahaslistDao.importFile, {}", ex.toString());
				return 0;
			} finally {
				// delete original file
				FileUtil.delete(srcPath);
			}
		}
		
		DaoUtil.getJahasCategoryMap();
		int result = 0;
		Database dbJahaslist = clientMode? DaoUtil.getDbJahaslistLocal() : DaoUtil.getDbJahaslistMaster();
		String sql = "merge into domain_jahas(domain, category) key(domain) values(?, ?)";
		
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "UTF-8"))) {
			
			String line = null;
			
			while ((line = br.readLine()) != null) {					
				// reopen database every 20000 rows
				if (result % 20000 == 0) {
					if (dbJahaslist != null) {
						dbJahaslist.close();
					}
					
					StringUtils.pause(500);
					dbJahaslist = clientMode? DaoUtil.getDbJahaslistLocal() : DaoUtil.getDbJahaslistMaster();
				}
				
				// Each line must split into exactly two fields: "example.com,12" merges with
				// category 12, while "a.com,1,x" or a domain containing "/" is skipped.
				String parts[] = line.split(",");
				
				if (parts.length != 2) {
					continue;
				}
				
				String domain = parts[0];
				int categoryId = StringUtils.toInt(parts[1]);
				
				if (domain.contains("/")) {
					logger.debug("JahaslistDao.importFile, Invalid domain = {}", domain);
					continue;
				} else if (!InputValidator.isValidDomain(domain)) {
					logger.debug("JahaslistDao.importFile, Invalid domain = {}", domain);
					continue;
				}
				
				// Categories above 99 are dropped; 99 itself is accepted, unlike in
				// mergeToJahaslist.
				if (categoryId > 99) {
					continue;
				}
				
				// result counts only updates that reported success, and it drives both the reopen
				// interval and the progress log.
				if (dbJahaslist.update(sql, domain, categoryId + "")) {
					result++;
				}
				
				if (result > 0 && result % 1000 == 0) {
					logger.info("JDiF, Processsing = {}", result);
				}
			}
		} catch (Exception ex) {
			logger.error("JDiF, {}", ex.toString());
		} finally {
			// delete imported file
			if (sendApi) {
				FileUtil.delete(filePath);
			}
		}
		
		if (dbJahaslist != null) {
			dbJahaslist.close();
		}
		
		// reclassify data if necessary
		if (result > 0) {
			logger.info("JDiF, Processed data = {}", result);
			ReclassifyService.getInstance().reclassify();
		}
		
		return result;
	}
	
	public int importFileNewDomainOnly(String filePath) {
		return importFileNewDomainOnly(filePath, false);
	}
	
	/**
	 * Unlike importFile, existing domains keep their category; only new domains whose category is
	 * in the jahas category map are inserted. The reopen interval and progress log follow lines
	 * read, not inserts.
	 */
	public int importFileNewDomainOnly(String filePath, boolean clientMode) {
		String srcPath = filePath;
		
		if (filePath.endsWith(".nxz")) {
			try {
				filePath = ZipUtil.unzip(srcPath, "nxz1283%T");
			} catch (ZipException ex) {
				logger.error("JahaslistDao.importFile, {}", ex.toString());
				return 0;
			} finally {
				// delete original file
				FileUtil.delete(srcPath);
			}
		}
		
		Map<Integer, String> jahasCategoryMap = DaoUtil.getJahasCategoryMap();
		int lineNum = 0;
		int result = 0;
		Database dbJahaslist = clientMode? DaoUtil.getDbJahaslistLocal() : DaoUtil.getDbJahaslistMaster();
		String sqlCheck = "select count(*) from domain_jahas where domain = ?";
		String sqlInsert = "insert into domain_jahas(domain, category) values(?, ?)";
		
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "UTF-8"))) {
			
			String line = null;
			
			while ((line = br.readLine()) != null) {
				lineNum++;
				
				if (lineNum % 20000 == 0) {
					// reopen database every 20000 lines
					if (dbJahaslist != null) {
						dbJahaslist.close();
					}
					
					StringUtils.pause(500);
					dbJahaslist = clientMode? DaoUtil.getDbJahaslistLocal() : DaoUtil.getDbJahaslistMaster();
				}
				
				if (lineNum > 0 && lineNum % 1000 == 0) {
					logger.info("JDiFNDO, Processsing = {}", lineNum);
				}
				
				String parts[] = line.split(",");
				
				if (parts.length != 2) {
					continue;
				}
				
				String domain = parts[0];
				int categoryId = StringUtils.toInt(parts[1]);
				
				// only our category id
				if (!jahasCategoryMap.containsKey(categoryId)) {
					continue;
				}
				
				// only new domain
				int c = dbJahaslist.queryInt(sqlCheck, domain);
				
				if (c > 0) {
					continue;
				}
				
				if (dbJahaslist.update(sqlInsert, domain, categoryId + "")) {
					result++;
				}
			}
		} catch (Exception ex) {
			logger.error("JDiFNDO, {}", ex.toString());
		} finally {
			// delete imported file
			FileUtil.delete(filePath);
		}
		
		if (dbJahaslist != null) {
			dbJahaslist.close();
		}
		
		// The logged figure is lines read, while the return value is the number of rows inserted.
		if (lineNum > 0) {
			logger.info("JDiFNDO, Processed data = {}", lineNum);
		}
		
		FileUtil.delete(filePath);
		
		return result;
	}
	
	public boolean restoreDefault() {
		CategoryDomainWriter cdw = new CategoryDomainWriter();
		// Reclassification runs only after a successful restore, so categories change at once.
		boolean result = cdw.restore();
		if (result) {
			// update category immediately
			ReclassifyService.getInstance().reclassify();
		}
		return result;
	}
	
	public String[] getUpdateInfoArr() {
		String arr[] = CategoryDomainWriter.fetchUpdateInfo();
		// A null or short result becomes two empty strings; otherwise only the first element is
		// reformatted as a date.
		if (arr == null || arr.length < 2) {
			arr = new String[] {"", ""};
		} else {
			arr[0] = DateFormatter.formatDate(arr[0]);
		}    		
		return arr;
	}
	
	public void sanitizeJahaslist() {
		try (Database db = DaoUtil.getDbJahaslistLocal()) {
			String sql = "";
			// All four statements are sent as one string. They set category 99 on entries that are
			// just a two-letter suffix pair, such as com.au or co.uk.
			sql += "update domain_jahas set category = '99' where domain regexp '^com\\..{2}$';\n"; // com.au, com.my
			sql += "update domain_jahas set category = '99' where domain regexp '^org\\..{2}$';\n";
			sql += "update domain_jahas set category = '99' where domain regexp '^net\\..{2}$';\n";
			sql += "update domain_jahas set category = '99' where domain regexp '^co\\..{2}$';";
			
			db.update(sql);
		} catch (Exception ex) {
			// Failures are only logged; the caller gets no signal.
			logger.error("JahaslistDao.sanitizeJahaslist, " + ex.toString());
		}
	}
}
