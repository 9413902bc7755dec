package nxd.dic;

import admin.LicenseManager;
import dbutil.lib.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Zvelo category source (blacklist type 3), whose domains are categorised by the vendor's
 * cloud service; its category names are the rows of the category table that ConfigLoader loads.
 * The source needs a type-3 licence: reload() checks it again and logs the state (Main calls it at
 * start and when the request handlers restart), and the thread does so every CHECK_PERIOD_MS.
 */
public class ZveloDic extends Thread {

    private static ZveloDic instance = null;

    /**
     * One hour: 60 × 60 × 1000 = 3,600,000 ms.
     */
    private static final long CHECK_PERIOD_MS = 3_600_000L;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private ZveloDic() {
        setName("ZveloDic");
        // Daemon, so the endless check loop never keeps the JVM running at shutdown.
        setDaemon(true);
    }

    public static synchronized ZveloDic getInstance() {
        if (instance == null) {
            instance = new ZveloDic();
        }
        return instance;
    }

    public void reload() {
        if (!LicenseManager.getInstance().isType3Valid()) {
            logger.error("ZveloDic.reload, No valid licence for the Zvelo category source.");
        } else {
            logger.info("ZveloDic.reload, Zvelo category source licensed.");
        }
    }

    @Override
    public void run() {
        while (true) {
            // Sleeps before it checks, as the check at start is Main's own reload() call; the
            // first check here comes an hour later.
            StringUtils.sleep(CHECK_PERIOD_MS);
            reload();
        }
    }
}
