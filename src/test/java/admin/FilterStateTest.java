/*
 * Seeds a scratch home's config and blacklist databases with policies, groups, users, whitelist
 * and keyword rules, categories, bypass addresses, DHCP MAC lists and redirections. It then builds
 * one ConfigLoader, which fills the singletons that every test reads. Tests that need extra rows
 * insert them and rerun the matching private loader through reflection, then delete the rows and
 * reload so later tests see the seeded state again. All state is static and shared, and the time
 * windows are computed once from the clock at setup, so the assertions that depend on them hold
 * only within an hour of setup.
 */
package admin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.BitSet;

import com.sun.net.httpserver.HttpServer;

import dbutil.lib.Database;
import dbutil.lib.DateUtil;
import nxd.category.CategoryNameLookup;
import nxd.classifier.ClassifierService;
import nxd.classifier.ClassifyResult;
import nxd.core.SystemOptions;
import nxd.dao.UserDao;
import nxd.data.AccessControlList;
import nxd.data.AllowedIpList;
import nxd.data.UserData;
import nxd.filter.AllowedMacList;
import nxd.filter.AuxiliaryLists;
import nxd.filter.ClientFilter;
import nxd.filter.DeniedMacList;
import nxd.filter.DomainChecker;
import nxd.filter.DomainRule;
import nxd.filter.GroupLookup;
import nxd.filter.IpExclusions;
import nxd.filter.PolicyStore;
import nxd.filter.RedirectStore;
import nxd.filter.TempWhitelistEntry;
import nxd.policy.UserInfo;
import nxd.session.LoginSessionRegistry;
import testutil.TestHome;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xbill.DNS.Type;

/**
 * What ConfigLoader loads from a fresh home's databases is what the DNS path reads. The rows go in
 * first, then ConfigLoader is built as Main builds it (its constructor loads every table); a test
 * that changes rows reloads them through the loader that run() calls for that table.
 */
class FilterStateTest {

    /**
     * Renders a time of day as four digits, for example 09:05 becomes "0905", which is the form
     * written into the bt_stime, bt_etime, ft_stime and ft_etime columns below.
     */
    private static final DateTimeFormatter HHMM = DateTimeFormatter.ofPattern("HHmm");

    @TempDir
    static Path home;

    /**
     * Built once in load(); reload() invokes its private loaders on this same instance.
     */
    private static ConfigLoader loader;
    /** A time-of-day window around now, and one that starts an hour from now. */
    private static String[] inWindow;
    /**
     * Starts an hour after now, so it cannot contain now during the hour after setup. At 14:20,
     * inWindow is {"1320","1520"} and outWindow is {"1520","1620"}.
     */
    private static String[] outWindow;

    @BeforeAll
    static void load() throws Exception {
        // The home is entered first because the following lines resolve AppPaths and open
        // databases.
        TestHome.enter(home);
        // Gives saveLicenseFile in the licence tests a directory to write into.
        Files.createDirectories(Paths.get(AppPaths.LICENSE_FILE).getParent());
        AppConfig config = AppConfig.getInstance();
        // These settings are assigned before DomainChecker and ConfigLoader load, so that both of
        // them start with these values.
        config.blacklistType = 5;
        config.policyMode = UserInfo.POLICY_MODE_WORK_TIME;
        DomainChecker.getInstance().reload();

        // Each window is read once here, and every insert below takes its times from these two
        // arrays.
        LocalTime now = LocalTime.now();
        inWindow = new String[] { now.minusHours(1).format(HHMM), now.plusHours(1).format(HHMM) };
        outWindow = new String[] { now.plusHours(1).format(HHMM), now.plusHours(2).format(HHMM) };
        // Points decide which policy wins: 30 for All beats 20 for Staff, which beats 10 for Work.
        // Work's block_category "3,7,x" later reads back as {3, 7}. Work's block time uses
        // outWindow and Staff's uses inWindow, which the inBtTimeWindow assertions check.
        sql("insert into policy(id, name, points, enable_filter, block_category, bt_stime, bt_etime) values"
                + " (2, 'Work', 10, 'TRUE', '3,7,x', ?, ?), (3, 'Staff', 20, 'TRUE', '', ?, ?),"
                + " (4, 'All', 30, 'TRUE', '', '', ''), (5, 'Play', 0, 'TRUE', '', '', '')",
                outWindow[0], outWindow[1], inWindow[0], inWindow[1]);
        // Night (13) and Day (14) both use policy 2 with free-time policy 5. Night's free time
        // uses inWindow and is active now, while Day's uses outWindow and is not. Staff (11) and
        // All (12) have ft_policy_id 0.
        sql("insert into grp(id, name, policy_id, ft_policy_id, ft_stime, ft_etime) values (11, 'Staff', 3, 0, '', ''),"
                + " (12, 'All', 4, 0, '', ''), (13, 'Night', 2, 5, ?, ?), (14, 'Day', 2, 5, ?, ?)",
                inWindow[0], inWindow[1], outWindow[0], outWindow[1]);
        // Makes All (12) the parent of Staff (11), so a member of 11 is also counted in 12.
        sql("insert into grp_grp(child_id, parent_id) values (11, 12)");
        // Only bob has his own free-time policy (5). The others have 0, so in free time they fall
        // back to their work policy or their group's policy.
        sql("insert into user(id, name, token, policy_id, ft_policy_id) values (21, 'alice', 'tok-alice', 2, 0),"
                + " (22, 'bob', '', 2, 5), (23, 'carol', '', 2, 0), (24, 'dave', '', 2, 0)");
        // as the Users page stores an expiry typed as a date only
        assertTrue(new UserDao().insert(new UserData() {{ name = "erin"; expDate = "20200101"; }}));
        // An inclusive range, so .15 finds alice and .21 falls outside it.
        sql("insert into user_ip(user_id, start_ip, end_ip) values (21, '192.168.7.10', '192.168.7.20')");
        // Stored with dashes in lower case, while the lookup below uses colons in upper case, so
        // the test expects both separator and case to be ignored.
        sql("insert into user_mac(user_id, mac) values (21, '02-00-00-00-00-0a')");
        sql("insert into user_grp(user_id, grp_id) values (21, 11), (23, 13), (24, 14)");
        // Binds an address to bob with no user_ip row, so a lookup by IP also finds login
        // sessions.
        sql("insert into ip_session(ip, uname) values ('10.9.9.9', 'bob')");

        // Row 31 sets all three bypass flags. Row 32 blocks only the exact name, row 33 drops
        // matches of the wildcard, and row 34 bypasses only the filter.
        sql("insert into whitelist(id, domain, bypass_auth, bypass_filter, bypass_log, admin_block, drop_packet) values"
                + " (31, '*.cdn.test', 'TRUE', 'TRUE', 'TRUE', 'FALSE', 'FALSE'),"
                + " (32, 'bad.test', 'FALSE', 'FALSE', 'FALSE', 'TRUE', 'FALSE'),"
                + " (33, '*.bad.test', 'FALSE', 'FALSE', 'FALSE', 'FALSE', 'TRUE'),"
                + " (34, 'ok.test', 'FALSE', 'TRUE', 'FALSE', 'FALSE', 'FALSE')");
        // Ties row 32 to policy 2, so it matches that policy and is not global. Row 34 has no
        // wh_policy row and is global.
        sql("insert into wh_policy(wh_id, policy_id) values (32, 2)");
        // A keyword block that applies to any domain containing "tracker", unless a domain rule
        // matches first.
        sql("insert into whitelist_kw(keyword, admin_block) values ('tracker', 'TRUE')");

        sql("insert into category_custom(id, name) values (100, 'Games')");
        // One wildcard row and one exact row, both in custom category 100.
        sql("insert into category_domain(domain, category_id) values ('*.games.test', 100), ('chess.test', 100)");
        // The built-in list lives in the blacklist database, not the config database, so it needs
        // its own connection.
        try (Database db = DbPool.getInstance().getBlacklistDb()) {
            db.update("insert into domain_jahas(domain, category) values ('casino.test', '7')");
        }

        // A CIDR block and a dash range in one comma-separated value. Both forms are checked in
        // bypassIpListsAndDhcpMacLists.
        sql("update allowed_ip set bypass_all = '10.20.0.0/16, 10.30.0.5-10.30.0.9'");
        sql("update access_control set bypass_all = '172.16.5.5'");
        sql("insert into dhcp_allowed_mac(mac) values ('02:00:00:00:00:aa')");
        sql("insert into dhcp_denied_mac(mac) values ('02:00:00:00:00:bb')");
        // The first destination is an address and the second is a name, which decides whether
        // getRedirectIp or getRedirectDomain answers.
        sql("insert into redirection(src, dst) values ('*.ads.test', '10.0.0.9'), ('old.test', 'new.test')");

        // Main is needed only when loadDnsSetup finds the DNS settings changed since the last load
        loader = new ConfigLoader(null);
    }

    /**
     * Empties the singletons the loader filled so that other test classes in the same JVM do not
     * see these rows. AccessControlList is rebuilt rather than cleared. The home is left last,
     * after everything that may still resolve paths.
     */
    @AfterAll
    static void restore() {
        AllowedMacList.getInstance().clear();
        DeniedMacList.getInstance().clear();
        AllowedIpList.getInstance().clear();
        AccessControlList.getInstance().rebuild();
        RedirectStore.getInstance().clear();
        LicenseManager.getInstance().clearMaps();
        TestHome.leave();
    }

    /**
     * A failed update fails the calling test, with the statement as the message. The connection
     * closes after each statement.
     */
    private static void sql(String sql, Object... params) {
        try (Database db = DbPool.getInstance().getConfigDb()) {
            assertTrue(db.update(sql, params), sql);
        }
    }

    /** Runs a ConfigLoader loader as run() does when update_time names its table. */
    private static void reload(String loaderName) throws Exception {
        // getDeclaredMethod reaches the private loaders and accepts only a no-argument method. A
        // wrong name throws NoSuchMethodException, and a failure inside the loader arrives wrapped
        // in InvocationTargetException.
        Method m = ConfigLoader.class.getDeclaredMethod(loaderName);
        m.setAccessible(true);
        m.invoke(loader);
    }

    @Test
    void usersAreFoundByIpMacTokenAndSessionWithTheirGroupsPolicy() {
        LoginSessionRegistry users = LoginSessionRegistry.getInstance();
        UserInfo alice = users.findUserByIp("192.168.7.15");
        assertEquals("alice", alice.username);
        // assertSame shows that the IP, MAC and token lookups all return the one UserInfo object.
        assertSame(alice, users.findUserByLeaseName("02:00:00:00:00:0A"));
        assertSame(alice, users.findUserByToken("tok-alice"));
        assertNull(users.findUserByIp("192.168.7.21"));
        assertEquals("bob", users.findUserByIp("10.9.9.9").username);

        // Staff (20 points) and, through grp_grp, its parent All (30 points) beat alice's own policy
        assertTrue(alice.inGroup(11) && alice.inGroup(12));
        // The array holds the winning policy id and the group that supplied it. Policy 2 scores
        // 10, Staff's policy 3 scores 20 and All's policy 4 scores 30, so the result is policy 4
        // from group 12.
        assertArrayEquals(new int[] { 4, 12 }, alice.getPolicyIds(UserInfo.POLICY_MODE_WORK_TIME));
        assertEquals("All", PolicyStore.getInstance().getPolicy(4).policyName);
        // The name is looked up in lower case while the row says 'All', so the lookup ignores
        // case.
        assertEquals(12, GroupLookup.getInstance().getGroupId("all"));

        // A date-only expiry loads as that day at 23:59.
        assertEquals(DateUtil.parseDate("yyyyMMddHHmm", "202001012359"), users.findUserByName("erin").expireTime);

        UserInfo bob = users.findUserByName("bob");
        // Bob is in no group, so the group slot is 0. He uses his own policy 2 in work time and
        // his own ft_policy_id 5 in free time.
        assertArrayEquals(new int[] { 2, 0 }, bob.getPolicyIds(UserInfo.POLICY_MODE_WORK_TIME));
        assertArrayEquals(new int[] { 5, 0 }, bob.getPolicyIds(UserInfo.POLICY_MODE_FREE_TIME));
        BitSet blocked = PolicyStore.getInstance().getPolicy(2).blockCategories;
        // The non-numeric "x" from block_category is dropped, leaving bits 3 and 7.
        assertEquals("{3, 7}", blocked.toString());
    }

    @Test
    void whitelistAndBlockRulesMatchWildcardsKeywordsAndPolicies() {
        SystemOptions rules = SystemOptions.getInstance();
        // Row 31 sets all three bypass flags, so a subdomain matching *.cdn.test is a total
        // bypass. getTbValue returns that row's pattern.
        assertTrue(rules.getRule("img.cdn.test").isTotalBypass());
        assertEquals("*.cdn.test", rules.getTbValue());

        DomainRule bad = rules.getRule("bad.test");
        assertTrue(bad.adminBlock && bad.matchesPolicy(2) && !bad.isGlobal());
        // The drop rule *.bad.test matches two labels deep. The bare bad.test does not match that
        // wildcard and falls to exact row 32 instead, which does not drop.
        assertTrue(rules.getRule("a.b.bad.test").whitelistDrop);
        assertFalse(rules.getRule("bad.test").whitelistDrop);

        // No domain row matches this name, so the keyword row applies.
        assertTrue(rules.getRule("ads.tracker.example").adminBlock);
        assertTrue(rules.getRule("tracker.cdn.test").isTotalBypass(), "a domain rule goes before a keyword");
        assertTrue(rules.getRule("ok.test").bypassFilter && rules.getRule("ok.test").isGlobal());
        // Lists the bypass_filter domains for policy 2 joined by ";": row 31 and row 34, both of
        // which have bypass_filter TRUE.
        assertEquals("*.cdn.test;ok.test", rules.getFdValue(2));
        assertFalse(rules.getRule("www.ok.test").isBypassed());
    }

    @Test
    void freeTimeAndBlockTimeWindowsFollowTheClock() throws Exception {
        LoginSessionRegistry users = LoginSessionRegistry.getInstance();
        // a group inside its free-time window uses its free-time policy
        assertArrayEquals(new int[] { 5, 13 }, users.findUserByName("carol").getPolicyIds(0));
        // Carol's group 13 is in its free-time window, so she gets policy 5. Dave's group 14 is
        // not, so he keeps its policy 2, and each result carries the group id.
        assertArrayEquals(new int[] { 2, 14 }, users.findUserByName("dave").getPolicyIds(0));
        // Staff's block time was set to inWindow and Work's to outWindow.
        assertTrue(PolicyStore.getInstance().getPolicy(3).inBtTimeWindow);
        assertFalse(PolicyStore.getInstance().getPolicy(2).inBtTimeWindow);

        // a free_time window of today puts every user in free time; one of another day does not
        int today = LocalDate.now().getDayOfWeek().getValue();
        UserInfo bob = users.findUserByName("bob");
        try {
            sql("insert into free_time(stime, etime, wday) values (?, ?, ?)", inWindow[0], inWindow[1], (today % 7 + 1) + "");
            reload("loadFreeTime");
            // A row for another day leaves bob in work time with his policy 2.
            assertArrayEquals(new int[] { 2, 0 }, bob.getPolicyIds(0));
            sql("insert into free_time(stime, etime, wday) values (?, ?, ?)", inWindow[0], inWindow[1], "" + today);
            reload("loadFreeTime");
            // Today's row, with a window containing now, puts bob in free time, so his
            // ft_policy_id 5 applies.
            assertArrayEquals(new int[] { 5, 0 }, bob.getPolicyIds(0));
        } finally {
            // The finally block removes the rows and reloads them even after a failure, so other
            // tests stay in work time.
            sql("delete from free_time");
            reload("loadFreeTime");
        }
    }

    @Test
    void categoriesOfADomainComeFromCategoryDomainAndTheBuiltinList() {
        DomainChecker checker = DomainChecker.getInstance();
        BitSet games = checker.getCategories("www.games.test", Type.A);
        assertEquals("{100}", games.toString());
        // Unlike the whitelist rules, the category wildcard also covers the bare games.test.
        assertEquals("{100}", checker.getCategories("games.test", Type.A).toString());
        assertEquals("{100}", checker.getCategories("chess.test", Type.A).toString());
        // The exact row chess.test does not cover subdomains.
        assertTrue(checker.getCategories("www.chess.test", Type.A).isEmpty());
        // The built-in row casino.test covers its subdomains and yields category 7.
        assertEquals("{7}", checker.getCategories("www.casino.test", Type.A).toString());
        assertEquals("Games", CategoryNameLookup.getInstance().getNames(games));
    }

    @Test
    void classifierScoresAPageAgainstTheRuleset() throws Exception {
        // Port 0 on loopback lets the system choose a free port, which is read back for the
        // classify call.
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", exchange -> {
            // The title, the meta description and the body each carry one of the ruleset keywords
            // inserted below.
            byte[] page = ("<html><head><title>Poker night</title><meta name=\"description\" content=\"Casino games\">"
                    + "</head><body>Weather and news</body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        site.start();
        try {
            sql("update classifier_setup set dns_test_timeout = 0");
            // Category 7's rows carry 5 + 4 = 9 points and category 20's carry 6 + 2 = 8. If every
            // row matches the page or its address, category 7 wins, as the assertion expects.
            sql("insert into classifier_ruleset(target, keyword, points, category_id) values ('T', 'poker', 5, 7),"
                    + " ('D', 'casino', 4, 7), ('X', 'weather', 6, 20), ('A', '^127\\.', 2, 20)");
            // The setup is reloaded before the ruleset so the classifier runs with the updated
            // setup row.
            reload("loadClassifierSetup");
            reload("loadClassifierRuleset");

            // The target is given as host:port with no scheme.
            ClassifyResult r = ClassifierService.getInstance().classify("127.0.0.1:" + site.getAddress().getPort());
            assertFalse(r.errFlag, r.errString);
            assertEquals("Poker night", r.title);
            // The reason is shown as the message if the category is wrong.
            assertEquals(7, r.categoryId, r.getReason());
        } finally {
            // Stops the local site with no delay, whether or not the assertions passed.
            site.stop(0);
        }
    }

    @Test
    void bypassIpListsAndDhcpMacLists() {
        assertTrue(ClientFilter.getInstance().isFilteredClient("10.20.3.4"));
        assertTrue(ClientFilter.getInstance().isFilteredClient("10.30.0.9"));
        assertFalse(ClientFilter.getInstance().isFilteredClient("10.30.0.10"));
        // A single address matches only itself.
        assertTrue(IpExclusions.getInstance().isExcluded("172.16.5.5"));
        assertFalse(IpExclusions.getInstance().isExcluded("172.16.5.6"));

        // The lists were seeded in lower case and are queried in upper case.
        assertTrue(AllowedMacList.getInstance().isAllowed("02:00:00:00:00:AA"));
        assertFalse(AllowedMacList.getInstance().isAllowed("02:00:00:00:00:CC"));
        assertTrue(DeniedMacList.getInstance().isDenied("02:00:00:00:00:BB"));
        assertFalse(DeniedMacList.getInstance().isDenied("02:00:00:00:00:AA"));
    }

    @Test
    void redirectionsByNameAndWildcard() {
        RedirectStore redirects = RedirectStore.getInstance();
        // The wildcard row points at an address, so only getRedirectIp answers for it.
        assertEquals("10.0.0.9", redirects.getRedirectIp("x.ads.test"));
        assertNull(redirects.getRedirectDomain("x.ads.test"));
        assertEquals("new.test", redirects.getRedirectDomain("old.test"));
        assertNull(redirects.getRedirectIp("old.test"));
        // An exact source does not cover its subdomains.
        assertNull(redirects.getRedirectDomain("www.old.test"));
    }

    @Test
    void temporaryWhitelistEntriesExpire() throws Exception {
        int now = DateUtil.now();
        // The ctime values place soon.test 3598 seconds in the past and gone.test 3601 seconds in
        // the past, so the assertions treat ttl 1 as 3600 seconds. ever.test is a year old with
        // type 100 and ttl 0, and nobody.test has an empty uname.
        sql("insert into whitelist_temp(domain, uname, type, ctime, ttl) values ('soon.test', 'alice', 1, ?, 1),"
                + " ('gone.test', 'alice', 1, ?, 1), ('ever.test', '', 100, ?, 0), ('nobody.test', '', 1, ?, 1)",
                now - 3598, now - 3601, now - 86400 * 365, now);
        reload("loadWhitelistTemp");

        AuxiliaryLists lists = AuxiliaryLists.getInstance();
        // Looking up a subdomain finds the soon.test row.
        TempWhitelistEntry soon = lists.findTempWhitelist("www.soon.test");
        assertEquals("alice", soon.target);
        assertTrue(soon.isActive());
        assertNull(lists.findTempWhitelist("gone.test"));
        // A fresh entry with an empty uname is not found.
        assertNull(lists.findTempWhitelist("nobody.test"));
        // Type 100 with ttl 0 stays active despite being a year old.
        assertTrue(lists.findTempWhitelist("ever.test").isActive());

        // Polls every 100 ms until the clock reaches at least now + 3, which is past soon.test's
        // end at ctime + 3600 = now + 2.
        while (DateUtil.now() <= now + 2) {
            Thread.sleep(100);
        }
        // The same entry object now reports inactive, so isActive is checked against the clock
        // when it is called.
        assertFalse(soon.isActive());
        sql("delete from whitelist_temp");
        reload("loadWhitelistTemp");
    }

    @Test
    void blankOrGarbledKeyLeavesTheServerUnlicensed() {
        LicenseManager lm = LicenseManager.getInstance();
        // One key is empty and one is garbled. Each key is saved to the licence file and reloaded.
        for (String key : new String[] { "", "Z2FyYmxlZCBrZXk=" }) {
            LicenseManager.saveLicenseFile(key);
            lm.reload();
            // The serial echoes the stored key even when the key is unusable.
            assertEquals(key, lm.getSerial());
            assertTrue(lm.isUnlicensed() && lm.isExpired(), key);
            assertEquals("", lm.getLicenseLine());
            assertFalse(LicenseManager.isValidLicense(key));
        }
    }

    @Test
    void usersAndIpsAreCountedAgainstTheLicensedNumber() {
        LicenseManager lm = LicenseManager.getInstance();
        // Clears registrations that other tests in the same JVM may have made, so the counts below
        // start at zero.
        lm.clearMaps();
        // a line of two users, as MasterCheck takes a master's free line; its date has passed
        lm.parseLicense("20000101-2");
        try {
            assertTrue(lm.isExpired());
            // With a two-user line, registerUser returns true only once the user count exceeds the
            // limit. u1 and u2 fit, and registering u1 again counts nothing. u3 is the third
            // distinct user, so it returns true, and it still does when repeated.
            assertFalse(lm.registerUser("u1"));
            assertFalse(lm.registerUser("u2"));
            assertFalse(lm.registerUser("u1"));
            assertTrue(lm.registerUser("u3"));
            assertTrue(lm.registerUser("u3"));
            assertFalse(lm.registerIp("10.0.0.1"));
            assertFalse(lm.registerIp("10.0.0.2"));
            assertTrue(lm.registerIp("10.0.0.3"));
            // The loopback address returns false and is not counted: the count is 3, made up of
            // the three 10.0.0.x addresses.
            assertFalse(lm.registerIp("127.0.0.9"));
            assertEquals(3, lm.getUserCount());
            assertEquals(3, lm.getIpCount());
        } finally {
            // Restores the licence state from the file so later tests are unaffected.
            lm.clearMaps();
            lm.reload();
        }
    }
}
