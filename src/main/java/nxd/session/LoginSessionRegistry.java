package nxd.session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import admin.DbPool;
import nxd.filter.GroupLookup;
import nxd.policy.Group;
import nxd.policy.UserInfo;
import dbutil.lib.Database;
import dbutil.lib.InputValidator;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The users of table user (with their IP ranges, MACs and groups) and the login sessions that tie
 * a client IP to a user. ConfigLoader.loadUser fills a pending set with addUser/addUserIpRange/
 * addUserMac/addUserGroup and reload() publishes it in one step. Sessions are kept by IP and name
 * their user, so they survive a reload; a session idle for longer than the TTL (minutes, 0 = no
 * limit) has ended.
 */
public class LoginSessionRegistry {

    private static LoginSessionRegistry instance = null;

    private Logger logger = null;

    /** The user of clients that are not logged in. */
    private final UserInfo defaultUser;

    /**
     * reload publishes this in a single write, so readers use it without a lock and never see a
     * half-built set.
     */
    private volatile Users users = null;
    /**
     * Touched only under the lock: the add methods and reload are synchronized, so loading never
     * races the swap.
     */
    private Users pending = null;

    private final Map<String, Session> sessionsByIp = new ConcurrentHashMap<>();

    private volatile int ttlMinutes = 0;

    private LoginSessionRegistry() {
        this.logger = LoggerFactory.getLogger(this.getClass());
        this.defaultUser = new UserInfo();
        this.defaultUser.username = "default";
        // With no groups and policy 1 for both times, getPolicyIds gives DEFAULT_POLICY_ID.
        this.defaultUser.policyId = UserInfo.DEFAULT_POLICY_ID;
        this.defaultUser.ftPolicyId = UserInfo.DEFAULT_POLICY_ID;
        this.users = new Users();
        this.pending = new Users();
    }

    public static synchronized LoginSessionRegistry getInstance() {
        if (instance == null) {
            instance = new LoginSessionRegistry();
        }
        return instance;
    }

    // ---------------------------------------------------------------- loading (ConfigLoader)

    public void setTtl(int minutes) {
        // Read at every expiry check, so a change applies to existing sessions too.
        this.ttlMinutes = minutes;
    }

    public synchronized void addUser(UserInfo u) {
        this.pending.byId.put(u.id, u);
    }

    public synchronized void addUserIpRange(int userId, String startIp, String endIp) {
        this.pending.rawRanges.add(new UserRow(userId, startIp, endIp));
    }

    public synchronized void addUserMac(int userId, String mac) {
        this.pending.rawMacs.add(new UserRow(userId, mac, null));
    }

    public synchronized void addUserGroup(int userId, int groupId) {
        this.pending.rawGroups.add(new int[] {userId, groupId});
    }

    /**
     * Resolves the pending users' IP ranges, MACs and groups (groups come from GroupLookup, which
     * ConfigLoader rebuilds first) and swaps the pending set in.
     */
    public synchronized void reload() {
        Users next = this.pending;
        GroupLookup groupLookup = GroupLookup.getInstance();
        for (UserInfo u : next.byId.values()) {
            if (u.username != null) {
                // Names and tokens are keyed in lower case, and lookups lower-case too, so both
                // match without regard to case.
                next.byName.put(u.username.toLowerCase(), u);
            }
            if (u.token != null && !u.token.isEmpty()) {
                next.byToken.put(u.token.toLowerCase(), u);
            }
        }
        for (UserRow r : next.rawRanges) {
            UserInfo u = next.byId.get(r.userId);
            if (u == null || r.first == null) {
                continue;
            }
            // An empty end makes a range of one address.
            String endIp = (r.second == null || r.second.isEmpty()) ? r.first : r.second;
            next.ranges.add(new IpRange(InputValidator.ipToLong(r.first), InputValidator.ipToLong(endIp), u));
        }
        for (UserRow m : next.rawMacs) {
            UserInfo u = next.byId.get(m.userId);
            if (u != null && m.first != null) {
                next.byMac.put(normalizeMac(m.first), u);
            }
        }
        for (int[] ug : next.rawGroups) {
            UserInfo u = next.byId.get(ug[0]);
            Group g = groupLookup.getGroup(ug[1]);
            if (u != null && g != null) {
                // Each (user, group) row gets a fresh seen set. Later rows may reach the same
                // groups again, but addGroup keys by name, so a repeat replaces the same entry.
                addWithParents(u, g, new HashSet<>());
            }
        }
        // The raw lists are no longer needed; later adds go to the fresh pending set.
        next.rawRanges = null;
        next.rawMacs = null;
        next.rawGroups = null;
        // Sessions are not cleared. A session whose user is gone finds no user and falls back to
        // the IP ranges.
        this.users = next;
        this.pending = new Users();
        this.logger.info("LoginSessionRegistry.reload, {} users, {} IP ranges, {} MACs.",
                next.byId.size(), next.ranges.size(), next.byMac.size());
    }

    private static void addWithParents(UserInfo u, Group g, Set<Integer> seen) {
        // Stops at cycles and at groups reached twice. Each group goes in before its parents,
        // depth first, which is the order getPolicyIds uses to break ties.
        if (!seen.add(g.groupId)) {
            return;
        }
        u.addGroup(g);
        for (Group parent : g.getGroupsByName().values()) {
            addWithParents(u, parent, seen);
        }
    }

    /**
     * A session kept in table ip_session, loaded at start.
     */
    public void addIpSession(String ip, String uname) {
        if (ip == null || uname == null) {
            return;
        }
        // The session's idle time counts from now, not from when it was stored.
        this.sessionsByIp.put(ip, new Session(ip, uname));
    }

    // ---------------------------------------------------------------- users

    public UserInfo getDefaultUser() {
        return this.defaultUser;
    }

    public UserInfo findUserByName(String uname) {
        if (uname == null) {
            return null;
        }
        return this.users.byName.get(uname.toLowerCase());
    }

    public UserInfo findUserByRealName(String realUname) {
        return this.findUserByName(realUname);
    }

    public UserInfo findUserByToken(String token) {
        if (token == null) {
            return null;
        }
        return this.users.byToken.get(token.toLowerCase());
    }

    public UserInfo findByToken(String token) {
        return this.findUserByToken(token);
    }

    /**
     * The user whose lower-case name has this MD5 (hex), as the web login names it; null if none.
     */
    public UserInfo findUserByMd5Name(String md5) {
        if (md5 == null) {
            return null;
        }
        // Every name is hashed on each call. The keys are already lower case, matching the
        // lower-case name the MD5 is taken of.
        for (Map.Entry<String, UserInfo> e : this.users.byName.entrySet()) {
            if (DigestUtils.md5Hex(e.getKey()).equalsIgnoreCase(md5)) {
                return e.getValue();
            }
        }
        return null;
    }

    /**
     * A DHCP lease names its client by MAC or by hostname: the user with that MAC, else the user
     * with that name.
     */
    public UserInfo findUserByLeaseName(String macOrHostname) {
        if (macOrHostname == null) {
            return null;
        }
        // Tried first as a MAC (lower-cased, with "-" turned into ":"), then as a name, as given.
        UserInfo u = this.users.byMac.get(normalizeMac(macOrHostname));
        if (u == null) {
            u = this.findUserByName(macOrHostname);
        }
        return u;
    }

    /**
     * The user logged in on this IP, else the user whose IP range holds it, else null. A lookup
     * keeps the session alive.
     */
    public UserInfo findUserByIp(String ip) {
        if (ip == null) {
            return null;
        }
        // A session whose user no longer exists is left in place, and the IP range decides.
        Session s = this.getSession(ip);
        if (s != null) {
            UserInfo u = this.findUserByName(s.uname);
            if (u != null) {
                s.touch();
                return u;
            }
        }
        return this.findStaticIpUser(ip);
    }

    public UserInfo findByIp(String ip) {
        return this.findUserByIp(ip);
    }

    public boolean isStaticIpUser(String ip) {
        return this.findStaticIpUser(ip) != null;
    }

    private UserInfo findStaticIpUser(String ip) {
        // Read once, so a reload during the scan never mixes two sets.
        List<IpRange> ranges = this.users.ranges;
        if (ranges.isEmpty() || ip == null) {
            return null;
        }
        long addr = InputValidator.ipToLong(ip);
        if (addr == 0) {
            // not an IPv4 address
            return null;
        }
        // Where ranges overlap, the first match in load order wins.
        for (IpRange r : ranges) {
            if (addr >= r.start && addr <= r.end) {
                return r.user;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- sessions

    /**
     * Logs the user in on this IP, or refreshes its session there. Returns true for a new
     * session, false for a refreshed one or an unknown user.
     */
    public boolean login(String uname, String ip) {
        UserInfo u = this.findUserByName(uname);
        if (u == null || ip == null) {
            return false;
        }
        Session s = this.getSession(ip);
        // For the same user this only refreshes the session; a session of another user on this IP
        // is replaced.
        if (s != null && s.uname.equalsIgnoreCase(u.username)) {
            s.touch();
            return false;
        }
        // Stores the name as the user record spells it, not as it was given.
        this.sessionsByIp.put(ip, new Session(ip, u.username));
        return true;
    }

    public boolean loginVx(String clientIp, String uname) {
        return this.login(uname, clientIp);
    }

    /**
     * The user if it is logged in on this IP, else null.
     */
    public UserInfo findUser(String uname, String ip) {
        UserInfo u = this.findUserByName(uname);
        if (u == null || ip == null) {
            return null;
        }
        // Unlike findUserByIp, this does not refresh the session.
        Session s = this.getSession(ip);
        if (s == null || !s.uname.equalsIgnoreCase(u.username)) {
            return null;
        }
        return u;
    }

    public UserInfo findUserByVx(String clientIp, String uname) {
        return this.findUser(uname, clientIp);
    }

    /**
     * An agent's token logs its user in on the client IP (or refreshes that session).
     */
    public UserInfo findUserByIpAndToken(String clientIp, String token) {
        UserInfo u = this.findUserByToken(token);
        if (u != null) {
            this.login(u.username, clientIp);
        }
        return u;
    }

    /**
     * Ends the session on this IP, also the one kept in ip_session, which a restart would load
     * again. Returns its user name, or "".
     */
    public String removeSession(String ip) {
        if (ip == null) {
            return "";
        }
        Session s = this.sessionsByIp.remove(ip);
        // The row is deleted even when no session was held in memory.
        try (Database db = DbPool.getInstance().getConfigDb()) {
            db.update("delete from ip_session where ip = ?", ip);
        }
        return s == null ? "" : s.uname;
    }

    /**
     * Ends every session of the user, also the ones kept in ip_session. Returns their IPs joined
     * with ",", or "" if there was none.
     */
    public String removeLoginSession(String uname) {
        if (uname == null) {
            return "";
        }
        try (Database db = DbPool.getInstance().getConfigDb()) {
            // Lower-cased on both sides, so it matches without regard to case, like the loop
            // below.
            db.update("delete from ip_session where lower(uname) = ?", uname.toLowerCase());
        }
        List<String> ips = new ArrayList<>();
        for (Session s : this.sessionsByIp.values()) {
            // remove(ip, s) leaves alone a newer session made on that IP in the meantime.
            if (s.uname.equalsIgnoreCase(uname) && this.sessionsByIp.remove(s.ip, s)) {
                ips.add(s.ip);
            }
        }
        return String.join(",", ips);
    }

    /**
     * "/LO" names the user, but the web login page sends the client's IP: an IP ends the session
     * on it, a name every session of the user. Returns what was ended, or "".
     */
    public String logoutUser(String uname) {
        // An IP holding a session takes this branch, even if the session has expired and not yet
        // been removed; the reply then reads "ip = <ip>, uname = <name>".
        if (uname != null && this.sessionsByIp.containsKey(uname)) {
            String user = this.removeSession(uname);
            return user.isEmpty() ? "" : "ip = " + uname + ", uname = " + user;
        }
        return this.removeLoginSession(uname);
    }

    public int countSessions(String uname) {
        if (uname == null) {
            return 0;
        }
        int count = 0;
        for (Session s : this.sessionsByIp.values()) {
            // Expired sessions are skipped here but not removed.
            if (s.uname.equalsIgnoreCase(uname) && !this.isExpired(s)) {
                count++;
            }
        }
        return count;
    }

    public boolean hasActiveSession(String ip, String uname) {
        if (ip == null || uname == null) {
            return false;
        }
        Session s = this.getSession(ip);
        return s != null && s.uname.equalsIgnoreCase(uname);
    }

    /**
     * The live session on this IP; an expired one is removed.
     */
    private Session getSession(String ip) {
        Session s = this.sessionsByIp.get(ip);
        if (s != null && this.isExpired(s)) {
            // Removes only this session, so a login on the same IP in between is kept.
            this.sessionsByIp.remove(ip, s);
            return null;
        }
        return s;
    }

    private boolean isExpired(Session s) {
        int ttl = this.ttlMinutes;
        // 60000L makes the product a long; for example, ttl 30 gives 1,800,000 ms.
        return ttl > 0 && System.currentTimeMillis() - s.lastSeen > ttl * 60000L;
    }

    private static String normalizeMac(String mac) {
        // For example, " AA-BB-CC-00-11-22 " becomes "aa:bb:cc:00:11:22".
        return mac.trim().toLowerCase().replace('-', ':');
    }

    // ---------------------------------------------------------------- holders

    private static final class Session {
        final String ip;
        final String uname;
        /**
         * volatile because the DNS threads touch it and the expiry check reads it on any thread.
         */
        volatile long lastSeen;

        Session(String ip, String uname) {
            this.ip = ip;
            this.uname = uname;
            this.lastSeen = System.currentTimeMillis();
        }

        void touch() {
            this.lastSeen = System.currentTimeMillis();
        }
    }

    private static final class IpRange {
        final long start;
        final long end;
        final UserInfo user;

        IpRange(long start, long end, UserInfo user) {
            // A row whose start and end are reversed still gives a working range.
            this.start = Math.min(start, end);
            this.end = Math.max(start, end);
            this.user = user;
        }
    }

    /** A pending user_ip (start, end) or user_mac (mac) row. */
    private static final class UserRow {
        final int userId;
        final String first;
        final String second;

        UserRow(int userId, String first, String second) {
            this.userId = userId;
            this.first = first;
            this.second = second;
        }
    }

    private static final class Users {
        final Map<Integer, UserInfo> byId = new HashMap<>();
        final Map<String, UserInfo> byName = new HashMap<>();
        final Map<String, UserInfo> byToken = new HashMap<>();
        final Map<String, UserInfo> byMac = new HashMap<>();
        final List<IpRange> ranges = new ArrayList<>();
        List<UserRow> rawRanges = new ArrayList<>();
        List<UserRow> rawMacs = new ArrayList<>();
        List<int[]> rawGroups = new ArrayList<>();
    }

}
