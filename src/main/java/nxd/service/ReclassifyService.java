package nxd.service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import admin.AppConfig;
import admin.DbPool;
import admin.LicenseManager;
import nxd.classifier.ClassifierService;
import nxd.net.LoginListener;
import nxd.talkie.IpSessionService;
import dbutil.lib.Database;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The DAOs' link to the running daemon. A change notice, a table name or a "/CMD args" line, is
 * merged into update_time(tname, mtime) of the config DB, which ConfigLoader polls every 2 s and
 * acts on when a row's mtime is greater (as text) than the one it saw last.
 *
 * The calls that need an answer from the daemon's in-memory state (login sessions, users,
 * policies, quotas) are one request line each to nxd.net.LoginListener on AppConfig listenIp
 * (this machine when it is "0.0.0.0") : loginPort; no answer counts as a failure.
 */
public class ReclassifyService implements IpSessionService {

    /** Connect and read timeout; an LDAP bind on the other side may take a while. */
    private static final int TIMEOUT_MS = 30000;

    private static ReclassifyService instance = null;

    private final Logger logger = LoggerFactory.getLogger(getClass());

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
            // Fixed width makes text order match time order, which the string comparisons here and
            // in ConfigLoader depend on.
            String mtime = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
            String old = db.queryString("select mtime from update_time where tname = ?", new Object[] { tname });
            // lastMtime is raised to the row's value when another writer has gone further.
            if (old.compareTo(lastMtime) > 0) {
                lastMtime = old;
            }
            if (mtime.compareTo(lastMtime) <= 0) {
                // When the clock text is not above lastMtime, the value is one more than
                // lastMtime; for example, a value ending in 123 gives one ending in 124. It need
                // not be a real time, since only its order counts.
                mtime = String.valueOf(Long.parseLong(lastMtime) + 1);
            }
            lastMtime = mtime;
            // The merge on key(tname) inserts the row or overwrites its mtime.
            db.update("merge into update_time(tname, mtime) key(tname) values(?, ?)", new Object[] { tname, mtime });
        }
    }

    public void b(String tname) {
        notifyChange(tname);
    }

    /**
     * The one-line methods here all go to notifyChange; a "/CMD args" line goes in as tname, just
     * like a table name.
     */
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

    /**
     * Classifies the stored domains (domain_classified) again, which puts them back into the
     * built-in list after it changed; ClassifierService does the work.
     */
    public void reclassify() {
        ClassifierService.getInstance().start();
    }

    public void start() {
        reclassify();
    }

    /** The user, whose password the console has checked, is logged in on remoteIp. */
    public boolean login(String remoteIp, String md5LowerUname) {
        // No answer gives false here, as OK.equals(null) is false.
        return LoginListener.OK.equals(ask(String.format("%s %s %s", LoginListener.LOGIN, remoteIp, md5LowerUname)));
    }

    /** The daemon checks the password and logs the user in on the address the request comes from. */
    @Override
    public boolean createIpSession(String uname, String passw) {
        return LoginListener.OK.equals(ask(String.format("%s %s %s", LoginListener.IP_SESSION, uname, passw)));
    }

    /** The token is the user's; the user is logged in on remoteIp, the browser's address. */
    public boolean createIpSessionByToken(String remoteIp, String uname, String token) {
        return LoginListener.OK.equals(
                ask(String.format("%s %s %s %s", LoginListener.IP_SESSION_TOKEN, remoteIp, uname, token)));
    }

    /** The user logged in on (or owning) this IP, or "/NOTFOUND". */
    public String findUser(String safeHost) {
        return ask(LoginListener.FIND_USER + " " + safeHost);
    }

    /** "grp : …, pname : …, …" (see LoginListener), or "/NOTFOUND". */
    public String testUser(String uname) {
        return ask(LoginListener.TEST_USER + " " + uname);
    }

    public String resetQuota(String uname) {
        return ask(LoginListener.RESET_QUOTA + " " + uname);
    }

    public String resetBandwidth(String uname) {
        return ask(LoginListener.RESET_BANDWIDTH + " " + uname);
    }

    public String resetLoginSession(String uname) {
        return ask(LoginListener.RESET_LOGIN_SESSION + " " + uname);
    }

    /**
     * Sends one request line to the LoginListener and returns its reply line, or null when there
     * is none.
     */
    private String ask(String request) {
        AppConfig config = AppConfig.getInstance();
        // A listener bound to every address is reached through loopback.
        String host = config.listenIp.equals("0.0.0.0") ? "127.0.0.1" : config.listenIp;
        try (Socket socket = new Socket()) {
            // Both the connect and the read may take TIMEOUT_MS each, so one call can block for
            // about 60 s.
            socket.connect(new InetSocketAddress(host, config.loginPort), TIMEOUT_MS);
            socket.setSoTimeout(TIMEOUT_MS);
            // With autoflush on, println sends the line before readLine waits; otherwise both
            // sides would wait until the timeout.
            PrintWriter writer = new PrintWriter(
                    new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            writer.println(request);
            // Only the first line is read; a connection closed with no line gives null.
            return reader.readLine();
        } catch (IOException e) {
            logger.error("ReclassifyService.ask, {}:{}, {}", host, config.loginPort, e.toString());
            return null;
        }
    }

    public boolean isValidLicenseKey(String key) {
        return LicenseManager.isValidLicense(key);
    }

    public boolean isExpiredLicenseKey(String key) {
        return LicenseManager.isExpiredLicense(key);
    }
}
