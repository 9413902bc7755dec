package nxd.service;

import java.text.SimpleDateFormat;
import java.util.Date;

import admin.DbPool;
import admin.LicenseManager;
import dbutil.lib.Database;

/**
 * The DAOs' link to the running daemon. A change notice, a table name or a "/CMD args" line, is
 * merged into update_time(tname, mtime) of the config DB, which ConfigLoader polls every 2 s and
 * acts on when a row's mtime is greater (as text) than the one it saw last.
 */
public class ReclassifyService {

    private static ReclassifyService instance = null;

    // the last mtime written by this process
    private String lastMtime = "";

    private ReclassifyService() {
    }

    public static synchronized ReclassifyService getInstance() {
        if (instance == null) {
            instance = new ReclassifyService();
        }
        return instance;
    }

    /**
     * mtime is yyyyMMddHHmmssSSS, fixed width, and strictly rising: above both the last one
     * written here and the one already in the row.
     */
    public synchronized void notifyChange(String tname) {
        try (Database db = DbPool.getInstance().getConfigDb()) {
            String mtime = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
            String old = db.queryString("select mtime from update_time where tname = ?", new Object[] { tname });
            if (old.compareTo(lastMtime) > 0) {
                lastMtime = old;
            }
            if (mtime.compareTo(lastMtime) <= 0) {
                mtime = String.valueOf(Long.parseLong(lastMtime) + 1);
            }
            lastMtime = mtime;
            db.update("merge into update_time(tname, mtime) key(tname) values(?, ?)", new Object[] { tname, mtime });
        }
    }

    public void b(String tname) {
        notifyChange(tname);
    }

    public void update(String tname) {
        notifyChange(tname);
    }

    public void notifyTableChanged(String tname) {
        notifyChange(tname);
    }

    public void tableChanged(String tname) {
        notifyChange(tname);
    }

    public void reload(String tname) {
        notifyChange(tname);
    }

    public void reloadTable(String tname) {
        notifyChange(tname);
    }

    public void mark(String tname) {
        notifyChange(tname);
    }

    public void invalidate(String tname) {
        notifyChange(tname);
    }

    public void send(String cmd) {
        notifyChange(cmd);
    }

    public void sendCommand(String cmd) {
        notifyChange(cmd);
    }

    public boolean isValidLicenseKey(String key) {
        return LicenseManager.isValidLicense(key);
    }

    public boolean isExpiredLicenseKey(String key) {
        return LicenseManager.isExpiredLicense(key);
    }
}
