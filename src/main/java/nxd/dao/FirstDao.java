/*
 * Base class for the DAO classes. Each construction reloads the log4j settings from the log config
 * file, points the rolling file appender at the app log file, and creates a logger named for the
 * concrete subclass. Every instance also gets its own SearchOption plus the paging fields limit
 * and page, which subclasses read when building queries.
 */
package nxd.dao;

import java.util.Map;
import java.util.Properties;

import nxd.service.ReclassifyService;
import dbutil.lib.FileUtil;
import admin.AppPaths;

import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FirstDao {
    protected ReclassifyService reclassifyService = null;
    protected ReclassifyService changeNotifier = ReclassifyService.getInstance();
    protected ReclassifyService tableChanges = ReclassifyService.getInstance();
    protected ReclassifyService daemon = ReclassifyService.getInstance();
    protected ReclassifyService configCache = ReclassifyService.getInstance();
    protected Logger logger = null;
    
    /**
     * Rows per page, 25 unless a caller changes it, and page starts at 1.
     */
    public int limit = 25;
    public int page = 1;
    
    public SearchOption searchOption = null;
    
    public FirstDao() {
        // log4j
        Properties p = FileUtil.loadProperties(AppPaths.logConfigFile);
        p.setProperty("log4j.appender.rollingfile.File", AppPaths.logFile);
        PropertyConfigurator.configure(p);
        
        logger = LoggerFactory.getLogger(this.getClass());

        reclassifyService = ReclassifyService.getInstance();
        
        // A new SearchOption per DAO keeps one instance's keywords out of another's queries.
        searchOption = new SearchOption();
    }
    
    public Map<Integer, String> getPolicyIdNameMap() {
        return DaoUtil.getPolicyIdNameMap();
    }
    
    /**
     * fmt uses SLF4J {} placeholders, filled from args in order.
     */
    public void logDebug(String fmt, Object... args) {
        logger.debug(fmt, args);
    }
    
    public void logInfo(String fmt, Object... args) {
        logger.info(fmt, args);
    }
    
    public void logWarn(String fmt, Object... args) {
        logger.warn(fmt, args);
    }
    
    public void logError(String fmt, Object... args) {
        logger.error(fmt, args);
    }
}
