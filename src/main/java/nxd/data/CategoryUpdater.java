package nxd.data;

import admin.AppPaths;
import admin.DbPool;
import admin.Urls;
import nxd.dao.JahaslistDao;
import dbutil.lib.Database;
import dbutil.lib.DateUtil;
import dbutil.lib.FileUtil;
import dbutil.lib.InputValidator;
import dbutil.lib.RowSet;
import dbutil.lib.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Updates the built-in category list's domains (domain_jahas) from the update server
 * (admin.Urls): when the server's info line (CategoryDomainWriter.fetchUpdateInfo()) is newer
 * than the one stored with the last download, the list is downloaded, stored and merged in.
 * Unless classifier_setup.disable_default_repository is set; and when classifier_setup names a
 * repository_url (a text file of "domain,categoryId" lines), the domains of that file that the
 * list doesn't have yet are added too.
 */
public class CategoryUpdater {
    private static final int LIST_TIMEOUT_SEC = 300;
    private static final int REPOSITORY_TIMEOUT_SEC = 60;

    private Logger logger = null;

    public CategoryUpdater() {
        logger = LoggerFactory.getLogger(getClass());
    }

    /** True when the list was written or is already current; false when an update failed. */
    public boolean update() {
        boolean disableDefaultRepository = false;
        String repositoryUrl = "";

        try (Database db = DbPool.getInstance().getConfigDb();
                RowSet rs = db.queryRowSet("select * from classifier_setup")) {
            // With no classifier_setup row, the default repository is used and no extra repository
            // is read.
            if (rs != null) {
                disableDefaultRepository = rs.str2bool("disable_default_repository");
                repositoryUrl = StringUtils.nullToEmpty(rs.getString("repository_url")).trim();
            }
        }

        // A disabled default repository counts as success and nothing is downloaded from it.
        boolean ok = disableDefaultRepository || updateFromDefaultRepository();

        if (StringUtils.isNotEmpty(repositoryUrl)) {
            // The call comes first so the repository is read even when ok is already false.
            ok = updateFromRepository(repositoryUrl) && ok;
        }
        return ok;
    }

    private boolean updateFromDefaultRepository() {
        String[] info = CategoryDomainWriter.fetchUpdateInfo();
        // An empty time field is treated like no answer at all.
        if (info == null || StringUtils.isEmpty(info[0])) {
            logger.warn("CUuFDR, No update info from {}.", Urls.jahaslistInfoUrl);
            return false;
        }

        String[] local = FileUtil.readText(CategoryDomainWriter.infoFile(), "UTF-8").trim().split(",");
        // Same-width digit strings compare like numbers, so a time not greater than the stored one
        // means up to date; a missing list file forces a download anyway.
        if (FileUtil.exists(CategoryDomainWriter.listFile()) && info[0].compareTo(local[0].trim()) <= 0) {
            logger.info("CUuFDR, Category list is up to date, {}.", local[0].trim());
            return true;
        }

        String text = InputValidator.fetchUrl(Urls.jahaslistUrl, LIST_TIMEOUT_SEC);
        if (StringUtils.isBlank(text)) {
            logger.error("CUuFDR, Couldn't download {}!", Urls.jahaslistUrl);
            return false;
        }
        // The list is written to the file first, because importList reads it from there.
        if (!FileUtil.writeFile(CategoryDomainWriter.listFile(), text, "UTF-8")) {
            logger.error("CUuFDR, Couldn't write {}!", CategoryDomainWriter.listFile());
            return false;
        }

        int count = new CategoryDomainWriter().importList();
        // The info is written last, so any earlier return keeps the old info and the next run
        // downloads again; a count of 0 still stores it.
        FileUtil.writeFile(CategoryDomainWriter.infoFile(), String.join(",", info), "UTF-8");
        logger.info("CUuFDR, Category list {} written, {} domains.", info[0], count);
        return true;
    }

    private boolean updateFromRepository(String repositoryUrl) {
        // Only the name is checked, not the content.
        if (!repositoryUrl.endsWith(".txt")) {
            logger.warn("CUuFR, Only a .txt repository can be read! - {}", repositoryUrl);
            return false;
        }

        String text = InputValidator.fetchUrl(repositoryUrl, REPOSITORY_TIMEOUT_SEC);
        if (StringUtils.isBlank(text)) {
            logger.error("CUuFR, Couldn't download {}!", repositoryUrl);
            return false;
        }

        // The seconds in the name keep runs in different seconds from sharing a file.
        String path = AppPaths.tmpFolder + "/repository-" + DateUtil.now("yyyyMMddHHmmss") + ".txt";
        if (!FileUtil.writeFile(path, text, "UTF-8")) {
            logger.error("CUuFR, Couldn't write {}!", path);
            return false;
        }

        // importFileNewDomainOnly deletes the file when done.
        int count = new JahaslistDao().importFileNewDomainOnly(path);
        logger.info("CUuFR, {} new domains from {}.", count, repositoryUrl);
        return true;
    }
}
