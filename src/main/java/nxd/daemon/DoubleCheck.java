/*
 * Polls the master's HTTP port every 5 seconds and counts consecutive failed TCP checks, resetting
 * the count after any success. On every third consecutive failure it reports the master down
 * through the shared MasterCheck instance. This thread never marks the master as up again.
 */
package nxd.daemon;

import admin.AppConfig;
import dbutil.lib.InputValidator;
import dbutil.lib.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Marks the master as down when the HTTP port (http_port) on the master IP stops answering, as a
 * second check alongside MasterCheck.
 */
public class DoubleCheck extends Thread {
    private Logger logger = null;
    private AppConfig config = null;
    private MasterCheck masterCheck = null;

    public DoubleCheck() {
        setName("DoubleCheck");
        logger = LoggerFactory.getLogger(getClass());
        config = AppConfig.getInstance();
        masterCheck = MasterCheck.getInstance();
    }

    @Override
    public void run() {
        int connErrCnt = 0;
        while(true) {
            StringUtils.sleep(5000);

            if(!InputValidator.isTcpReachable(config.masterIp, config.httpPort, 2)) {
                connErrCnt ++;

                // Fires at 3, 6, 9 and so on consecutive failures. Repeated calls are harmless
                // because setMasterDown returns early when the state is unchanged.
                if(connErrCnt % 3 == 0) {
                    logger.info("DoubleCheck.run, Master node down detected by TCP/{} test, connErrCnt = {}.",
                        config.httpPort, connErrCnt);
                    masterCheck.setMasterDown(true);
                }
            } else {
                connErrCnt = 0;
            }
        }
    }
}
