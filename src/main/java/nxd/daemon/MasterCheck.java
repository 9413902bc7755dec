/*
 * Tracks whether the master node is reachable and keeps this node's license and blacklist type in
 * line with the master's. A single shared instance polls every 5 seconds. A pass counts as down if
 * the config database is not connected or the MasterConnector connection check fails, and the
 * result goes to setMasterDown. When the clock minute changes, the thread also fetches the
 * master's hello line and sends a UDP ping. setMasterDown is synchronized because DoubleCheck
 * calls it too; it pushes the flag to MasterConnector and UdpPinger, disconnects when the master
 * goes down, and clears masterKey when the connection is restored.
 */
package nxd.daemon;

import admin.AppConfig;
import admin.AppPaths;
import admin.DbPool;
import admin.LicenseManager;
import nxd.net.MasterConnector;
import nxd.net.UdpPinger;
import nxd.util.DateFormatter;
import dbutil.lib.Database;
import dbutil.lib.DateUtil;
import dbutil.lib.FileUtil;
import dbutil.lib.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MasterCheck extends Thread {

    private static MasterCheck instance = null;

    private Logger logger = null;
    private AppConfig config = null;
    private DbPool dbPool = null;
    private UdpPinger udpPinger = null;

    public volatile boolean masterDown = false;
    /**
     * Holds the timestamp of the first failed check in the current outage; setMasterDown clears it
     * on restore, so the next outage gets a fresh stamp.
     */
    public String masterKey = "";

    private MasterCheck() {
        setName("MasterCheck");
        logger = LoggerFactory.getLogger(getClass());
        config = AppConfig.getInstance();
        dbPool = DbPool.getInstance();
        udpPinger = UdpPinger.getInstance();
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static MasterCheck getInstance() {
        if(instance == null) {
            instance = new MasterCheck();
        }
        return instance;
    }

    private void checkSerial(String serialLine) {
        logger.debug("MasterCheck.checkSerial, starting.");

        LicenseManager licenseMgr = LicenseManager.getInstance();
        // If the master's license line matches the one already loaded, nothing is done.
        if(serialLine.equals(licenseMgr.getLicenseLine())) {
            logger.debug("MasterCheck.checkSerial, It's same.");
            return;
        }

        // In case of free license:
        if(serialLine.contains("NXFREE")) {
            // A free license is parsed straight from the hello line, and any saved license file is
            // deleted so it does not override the free license.
            licenseMgr.parseLicense(serialLine);
            logger.debug("MasterCheck.checkSerial, Free license synch, {}", serialLine);
			
            if(FileUtil.exists(AppPaths.licenseFile)) {
                FileUtil.delete(AppPaths.licenseFile);
            }
            return;
        }

        // For other licenses, the full serial is fetched from the master and saved only if it is
        // non-empty and valid; otherwise the current license stays in place.
        String serial = MasterConnector.getInstance().fetchSerial();
        if(!StringUtils.isEmpty(serial) && LicenseManager.isValidLicense(serial)) {
            logger.debug("MasterCheck.checkSerial, Save and reload.");
            FileUtil.write(AppPaths.licenseFile, serial);
            licenseMgr.reload();
            logger.debug("MasterCheck.checkSerial, License info = {}", licenseMgr.getSummary());
        } else {
            logger.debug("MasterCheck.checkSerial, Not a valid license key.");
        }
    }

    private void sendHello() {

        logger.debug("MasterCheck.sendHello, starting.");

        String line = MasterConnector.getInstance().fetchHello();
        logger.debug("MasterCheck.sendHello, line = " + line);
        if(StringUtils.isEmpty(line)) {
            return;
        }
		
        // The hello line is split on whitespace: the first token is the license line and the
        // second is the blacklist type. For example, "KEY 2" gives serial "KEY" and type 2. An
        // empty reply returns quietly, but a line with fewer than two tokens exits the process
        // with -1.
        String[] tok = line.split("\\s+");
        if(tok.length < 2) {
            logger.error("MasterCheck.sendHello, wrong format!");
            System.exit(-1);
        }

        String serial = tok[0];
        checkSerial(serial);

        int jahassType = StringUtils.toInt(tok[1]);

        // A different type is written to the config file, applied in memory, and followed by a
        // license reload.
        if(jahassType != config.blacklistType) {
            logger.error("MasterCheck.sendHello, Blacklist type is different from master node!");
            logger.info("MasterCheck.sendHello, Synching blacklist type from master node!");
			
            FileUtil.setProperty(AppPaths.configFile, "blacklist_type", jahassType + "");
            config.setBlacklistType(jahassType);
            LicenseManager.getInstance().reload();
        }

    }

    public synchronized void setMasterDown(boolean flag) {
        // Only a real change of state proceeds. Same-state calls from run and DoubleCheck return
        // here, so each outage and each recovery is logged once.
        if(!masterDown && flag) {
            logger.warn("MasterCheck.setMasterDown, Master node down!");
        } else if(masterDown && !flag) {
            logger.info("MasterCheck.setMasterDown, Master node connection restored!");
        } else {
            return;
        }

        masterDown = flag;

        MasterConnector.getInstance().masterDown = flag;
        UdpPinger.getInstance().masterDown = flag;

        if(flag) {
            MasterConnector.getInstance().disconnect();
        } else {
            masterKey = "";
        }
    }

    private void pingUdp() {
        logger.debug("MasterCheck.pingUdp, Trying to connect master node by UDP/{}.", config.udpPort);
        if(!udpPinger.ping()) {
            logger.error("MasterCheck.pingUdp, Couldn't connect master node by UDP/{}!", config.udpPort);
        }
    }

    @Override
    public void run() {
		
        int lastMinute = 0;
        while(true) {
            StringUtils.sleep(5000);

            Database db = dbPool.getDbConfig();
            if(!db.isConnected() || !MasterConnector.getInstance().checkConnection()) {
                // Set only when empty, so it keeps the time of the first failure in the outage.
                if(StringUtils.isEmpty(masterKey)) {
                    masterKey = DateUtil.now(DateFormatter.timestampFormat(false));
                }

                setMasterDown(true);
            } else {
                setMasterDown(false);
            }

            // The config connection is closed on every pass, whether the master was up or down.
            db.close();

            // Say hello and ping the master node once a minute.
            int currMinute = StringUtils.toInt(DateUtil.now("mm"));
            // lastMinute starts at 0, so a thread first running at minute 37 says hello on its
            // first pass, while one first running at minute 00 waits until minute 01.
            if(currMinute != lastMinute) {
                lastMinute = currMinute;
                sendHello();
                pingUdp();
            }
        }
    }
}
