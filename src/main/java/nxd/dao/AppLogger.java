/*
 * Static error logging for the DAO package, through one logger named after AppLogger.
 */
package nxd.dao;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AppLogger {
    private static final Logger logger = LoggerFactory.getLogger(AppLogger.class);

    public static void error(String msg) {
        logger.error(msg);
    }
}
