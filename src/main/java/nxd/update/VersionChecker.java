package nxd.update;

import admin.AppConfig;
import admin.AppPaths;
import admin.Urls;
import dbutil.lib.FileUtil;
import dbutil.lib.InputValidator;
import dbutil.lib.StringUtils;
import nxd.dao.GlobalDao;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Check for a newer release. The newest version number comes from Urls.versionUrl and is kept in
 * AppPaths.newVersionFile, where GlobalDao.hasNewVersion and getNewVersion read it.
 */
public class VersionChecker {
    private static final int TIMEOUT_SEC = 10;

    private static VersionChecker instance = null;

    private Logger log = null;

    private VersionChecker() {
        log = LoggerFactory.getLogger(getClass());
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized VersionChecker getInstance() {
        if (instance == null) {
            instance = new VersionChecker();
        }
        return instance;
    }

    /**
     * True when the version check is turned off (config disable_version_check). Otherwise the
     * newest version is fetched first, so the version file is current for the caller's
     * GlobalDao.hasNewVersion; a failed fetch leaves the file as it was.
     */
    public boolean isDisabled() {
        if (AppConfig.getInstance().disableVersionCheck) {
            return true;
        }
        // A side effect of the check: every call that isn't disabled fetches the URL, with a
        // timeout of TIMEOUT_SEC seconds.
        fetchNewVersion();
        return false;
    }

    public String getProductName() {
        return GlobalDao.getNxName();
    }

    /**
     * The first line of the answer, when it is a version number (digits and dots).
     */
    private void fetchNewVersion() {
        String text = InputValidator.fetchUrl(Urls.versionUrl, TIMEOUT_SEC);
        if (StringUtils.isBlank(text)) {
            log.info("VersionChecker.fetchNewVersion, No answer from {}.", Urls.versionUrl);
            return;
        }

        // Only the first whitespace-separated token counts. For example, "5.2.1\nnotes" gives
        // "5.2.1".
        String version = text.trim().split("\\s+", 2)[0];
        // Only digits and dots reach the file. "5.2.1" passes; "v5.2" or a page of HTML doesn't.
        if (!version.matches("[0-9][0-9.]*")) {
            log.info("VersionChecker.fetchNewVersion, Not a version number: {}", StringUtils.truncate(version, 32));
            return;
        }

        FileUtil.writeFile(AppPaths.newVersionFile, version);
        log.debug("VersionChecker.fetchNewVersion, Newest version = {}", version);
    }
}
