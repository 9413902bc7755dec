package nxd.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import admin.AppConfig;
import admin.DbPool;
import nxd.filter.BandwidthLimiter;
import nxd.filter.PolicyStore;
import nxd.filter.ScreenTimeLimiter;
import nxd.ldapsync.LdapAgent;
import nxd.policy.Group;
import nxd.policy.Policy;
import nxd.policy.UserInfo;
import nxd.session.LoginSessionRegistry;
import nxd.util.PasswordHash;
import dbutil.lib.Database;
import dbutil.lib.InputValidator;
import dbutil.lib.RowSet;
import dbutil.lib.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The daemon's side of the admin console's login and user calls (nxd.service.ReclassifyService):
 * a TCP server on AppConfig listenIp : loginPort. One request line per connection, one reply
 * line:
 * <pre>
 * /LOGIN ip md5LowerUname        → /OK or /ERR     the user (checked by the console) is logged in on ip
 * /IPSESSION uname passw         → /OK or /ERR     password checked; session on the caller's address, kept in ip_session
 * /IPSESSION_TOKEN ip uname token → /OK or /ERR    the token is the user's; session on ip, kept in ip_session
 * /FINDUSER ip                   → uname or /NOTFOUND
 * /TESTUSER uname                → "grp : a,b, pname : X, appPname : Y, quota : N, quotaCnt : N, bwdtLimit : N,
 *                                   bwdtConsumed : N, isFreeTime : 0|1, loginSessionTtl : N" or /NOTFOUND
 * /RESET_QUOTA uname             → /OK or /ERR     today's screen time starts again
 * /RESET_BANDWIDTH uname         → /OK or /ERR     today's bandwidth count starts again
 * /RESET_LOGIN_SESSION uname     → /OK or /ERR     every session of the user ends
 * anything else                  → /ERR unknown request
 * </pre>
 * A password is the rest of the line, spaces included.
 */
public class LoginListener extends Thread {

    public static final String LOGIN = "/LOGIN";
    public static final String IP_SESSION = "/IPSESSION";
    public static final String IP_SESSION_TOKEN = "/IPSESSION_TOKEN";
    public static final String FIND_USER = "/FINDUSER";
    public static final String TEST_USER = "/TESTUSER";
    public static final String RESET_QUOTA = "/RESET_QUOTA";
    public static final String RESET_BANDWIDTH = "/RESET_BANDWIDTH";
    public static final String RESET_LOGIN_SESSION = "/RESET_LOGIN_SESSION";
    public static final String OK = "/OK";
    public static final String ERR = "/ERR";
    public static final String NOT_FOUND = "/NOTFOUND";

    /** A connection that sends no request within this time is closed. */
    private static final int READ_TIMEOUT_MS = 10000;

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final AppConfig config;
    private final LoginSessionRegistry registry;

    public LoginListener() {
        setName("LoginListener");
        config = AppConfig.getInstance();
        registry = LoginSessionRegistry.getInstance();
    }

    @Override
    public void run() {
        try (ServerSocket server = new ServerSocket(config.loginPort, 50, InetAddress.getByName(config.listenIp))) {
            logger.info("LoginListener.run, Listening on {}:{}.", config.listenIp, config.loginPort);
            while (true) {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "LoginListener-" + s.getInetAddress().getHostAddress());
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
            logger.error("LoginListener.run, {}:{}, {}", config.listenIp, config.loginPort, e.toString());
        }
    }

    private void serve(Socket s) {
        // Read before the try, because the catch logs it.
        String peerIp = s.getInetAddress().getHostAddress();
        try (Socket socket = s;
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                PrintWriter writer = new PrintWriter(
                        new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true)) {
            // Set before the first read, so a silent client ends in a timeout (an IOException),
            // logged at debug level.
            socket.setSoTimeout(READ_TIMEOUT_MS);
            String line = reader.readLine();
            if (line == null) {
                return;
            }
            String reply;
            try {
                reply = answer(peerIp, line);
            } catch (RuntimeException e) {
                logger.error("LoginListener.serve, {}, {}", peerIp, e.toString());
                // The reply names no cause; the cause goes to the log only.
                reply = ERR;
            }
            writer.println(reply);
        } catch (IOException e) {
            logger.debug("LoginListener.serve, {}, {}", peerIp, e.toString());
        }
    }

    private String answer(String peerIp, String line) {
        // The limit of 3 keeps spaces in the last token: "/IPSESSION bob my pass" → "bob", "my
        // pass". arg is everything after the first space, or "" when there is none.
        String[] tok = line.split(" ", 3);
        String arg = tok.length > 1 ? line.substring(tok[0].length() + 1) : "";
        UserInfo u;
        switch (tok[0]) {
            case LOGIN:
                return tok.length == 3 && login(tok[1], tok[2]) ? OK : ERR;
            case IP_SESSION:
                return tok.length == 3 && createIpSession(peerIp, tok[1], tok[2]) ? OK : ERR;
            case IP_SESSION_TOKEN:
                // The token form is split fully and needs exactly four tokens, so a token
                // containing spaces is refused.
                tok = line.split(" ");
                return tok.length == 4 && createIpSessionByToken(tok[1], tok[2], tok[3]) ? OK : ERR;
            case FIND_USER:
                return findUser(arg);
            case TEST_USER:
                return testUser(arg);
            case RESET_QUOTA:
                u = registry.findUserByName(arg);
                if (u == null) {
                    return ERR + " user not found";
                }
                // Uses the registry's spelling of the name, not the request's.
                ScreenTimeLimiter.getInstance().reset(u.username);
                logger.info("LoginListener.answer, Quota reset, uname = {}.", u.username);
                return OK;
            case RESET_BANDWIDTH:
                u = registry.findUserByName(arg);
                if (u == null) {
                    return ERR + " user not found";
                }
                BandwidthLimiter.getInstance().reset(u.username);
                logger.info("LoginListener.answer, Bandwidth reset, uname = {}.", u.username);
                return OK;
            case RESET_LOGIN_SESSION:
                return resetLoginSession(arg);
            default:
                logger.error("LoginListener.answer, Unknown request from {}, {}.", peerIp, tok[0]);
                return ERR + " unknown request";
        }
    }

    /** The console has checked the password; the user is logged in on the client's IP. */
    private boolean login(String ip, String md5uname) {
        UserInfo u = registry.findUserByMd5Name(md5uname);
        if (u == null) {
            logger.info("LoginListener.login, No user, md5uname = {}.", md5uname);
            return false;
        }
        registry.login(u.username, ip);
        logger.info("LoginListener.login, User logged in, ip = {}, uname = {}.", ip, u.username);
        // The reply says whether a session is active afterwards, not just that login() ran.
        return registry.hasActiveSession(ip, u.username);
    }

    private boolean createIpSession(String ip, String uname, String passw) {
        // && binds tighter than ||: an empty password is refused before any check, and LDAP is
        // tried only when the local check fails.
        if (StringUtils.isEmpty(passw) || !checkLocalPassword(uname, passw) && !checkLdapPassword(uname, passw)) {
            logger.info("LoginListener.createIpSession, Wrong user or password, ip = {}, uname = {}.", ip, uname);
            return false;
        }
        return startIpSession(ip, uname);
    }

    private boolean createIpSessionByToken(String ip, String uname, String token) {
        UserInfo u = registry.findUserByToken(token);
        // The token's user must be the named one, ignoring case.
        if (u == null || !u.username.equalsIgnoreCase(uname)) {
            logger.info("LoginListener.createIpSessionByToken, Wrong user or token, ip = {}, uname = {}.", ip, uname);
            return false;
        }
        return startIpSession(ip, uname);
    }

    /** Logs the user in on ip and keeps the session in ip_session, which a restart and the slave nodes read. */
    private boolean startIpSession(String ip, String uname) {
        UserInfo u = registry.findUserByName(uname);
        if (u == null) {
            return false;
        }
        registry.login(u.username, ip);
        try (Database db = DbPool.getInstance().getConfigDb()) {
            // Keyed by ip: one kept session per address, and a later user replaces the earlier
            // one.
            db.update("merge into ip_session(ip, uname) key(ip) values(?, ?)", ip, u.username);
        }
        logger.info("LoginListener.startIpSession, IP session created, ip = {}, uname = {}.", ip, u.username);
        return registry.hasActiveSession(ip, u.username);
    }

    private boolean checkLocalPassword(String uname, String passw) {
        try (Database db = DbPool.getInstance().getConfigDb()) {
            // The name is compared in lower case on both sides.
            return PasswordHash.matches(passw, db.queryString("select passwd from user where lower(name) = ?",
                    uname.toLowerCase()));
        }
    }

    /** An LDAP user binds with its stored DN, else with its name. */
    private boolean checkLdapPassword(String uname, String passw) {
        int ldapId = 0;
        String dn = "";
        try (Database db = DbPool.getInstance().getConfigDb();
                RowSet rs = db.queryRowSet("select ldap_id, ldap_dn from user where lower(name) = ?", uname.toLowerCase())) {
            // No row leaves ldapId 0, and a user with ldap_id 0 is not checked against LDAP.
            if (rs != null) {
                ldapId = rs.getInt("ldap_id");
                dn = rs.getString("ldap_dn");
            }
        }
        if (ldapId == 0) {
            return false;
        }
        LdapAgent agent = new LdapAgent(ldapId, StringUtils.isNotEmpty(dn) ? dn : uname, passw);
        boolean ok = agent.connectAnyBind();
        agent.close();
        return ok;
    }

    private String findUser(String ip) {
        // A non-IP argument answers NOTFOUND without a registry lookup.
        if (!InputValidator.isIpAddress(ip)) {
            return NOT_FOUND;
        }
        UserInfo u = registry.findUserByIp(ip);
        return u == null ? NOT_FOUND : u.username;
    }

    /**
     * The user as the DNS path sees it now: its groups, its own and its applied policy, the
     * applied policy's screen-time quota and bandwidth limit with today's use, whether the
     * applied policy is a free-time one, and the login session TTL (minutes).
     */
    private String testUser(String uname) {
        UserInfo u = registry.findUserByName(uname);
        if (u == null) {
            return NOT_FOUND;
        }
        PolicyStore store = PolicyStore.getInstance();
        // ids[0] is the applied policy's id; ids[1] is matched against the user's group ids below.
        int[] ids = u.getPolicyIds(config.policyMode);
        Policy own = u.policyId > 0 ? store.getPolicy(u.policyId) : null;
        Policy applied = store.getPolicy(ids[0]);

        // Free time holds when the policy mode says so, or when the user's group with id ids[1]
        // has free time active.
        boolean freeTime = UserInfo.isFreeTime(config.policyMode);
        for (Group g : u.getGroupsByName().values()) {
            if (g.groupId == ids[1] && g.freeTimeActive) {
                freeTime = true;
            }
        }

        // When no policy applies, the name is empty and quota and bandwidth limit are 0.
        return String.join(", ",
                "grp : " + u.getLine(),
                "pname : " + (own == null ? "" : StringUtils.toStr(own.policyName)),
                "appPname : " + (applied == null ? "" : StringUtils.toStr(applied.policyName)),
                "quota : " + (applied == null ? 0 : applied.quota),
                "quotaCnt : " + ScreenTimeLimiter.getInstance().getUsedMinutes(u.username),
                "bwdtLimit : " + (applied == null ? 0 : applied.bandwidthLimit),
                "bwdtConsumed : " + BandwidthLimiter.getInstance().getConsumed(u.username),
                "isFreeTime : " + (freeTime ? "1" : "0"),
                "loginSessionTtl : " + config.loginSessionTtl);
    }

    /** Ends every session of the user, also the kept ones. */
    private String resetLoginSession(String uname) {
        if (registry.findUserByName(uname) == null) {
            return ERR + " user not found";
        }
        // The ended sessions' addresses are logged.
        String ips = registry.removeLoginSession(uname);
        logger.info("LoginListener.resetLoginSession, uname = {}, ips = {}.", uname, ips);
        return OK;
    }
}
