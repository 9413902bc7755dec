/*
 * Sets up, once for every test, a LoginListener on a free loopback port over a config database
 * built by DbSchema under a temporary user.dir. Two policies, two groups and the user Alice (id 1,
 * policy 2, groups 5 and 6) are loaded into the in-process singletons. Tests drive UserLoginDao,
 * UserTestDao and ReclassifyService, using fake servlet requests that report only a remote
 * address. Results are checked both in LoginSessionRegistry and in the ip_session table. All tests
 * share this state, so tests that change Alice's password or ldap_id set it back, and stop
 * restores user.dir and reruns AppPaths.init.
 */
package nxd.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import javax.servlet.http.HttpServletRequest;

import admin.AppConfig;
import admin.AppPaths;
import admin.DbPool;
import admin.DbSchema;
import dbutil.lib.Database;
import nxd.dao.UserLoginDao;
import nxd.dao.UserTestDao;
import nxd.data.UserTestData;
import nxd.filter.GroupLookup;
import nxd.filter.PolicyStore;
import nxd.filter.ScreenTimeLimiter;
import nxd.policy.Group;
import nxd.policy.Policy;
import nxd.policy.UserInfo;
import nxd.service.ReclassifyService;
import nxd.session.LoginSessionRegistry;
import nxd.util.PasswordHash;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.SimpleBindRequest;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

/**
 * The admin console's login and user calls (UserLoginDao, UserTestDao → ReclassifyService) answered
 * by a LoginListener started as Main starts it, in a scratch home with the config DB of DbSchema
 * and a user "Alice" loaded into the daemon's registries as ConfigLoader loads them.
 */
class LoginListenerTest {

    /**
     * Tests use different loopback addresses (.9, .10, .11), so a session made in one test is not
     * found at another test's address.
     */
    private static final String WEB_CLIENT_IP = "127.0.0.9";
    private static final String PASSWORD = "open sesame";

    /**
     * The user.dir value before the tests; stop puts it back.
     */
    private static String oldUserDir;

    @BeforeAll
    static void start() throws Exception {
        oldUserDir = System.getProperty("user.dir");
        // user.dir is redirected before AppPaths.init, so the paths it sets up, including the
        // config database, resolve under the temporary directory.
        System.setProperty("user.dir", Files.createTempDirectory("login-home").toString());
        AppPaths.init();
        assertTrue(DbSchema.createConfigDb(LoggerFactory.getLogger(LoginListenerTest.class)));
        try (Database db = DbPool.getInstance().getConfigDb()) {
            // Alice's password is stored as an unsalted SHA-1 hex digest; the salted-password test
            // swaps in PasswordHash output and then restores this form.
            db.update("insert into user(id, name, passwd, policy_id) values(1, 'Alice', ?, 2)", DigestUtils.shaHex(PASSWORD));
        }

        // as ConfigLoader loads policies, groups and users
        PolicyStore.getInstance().add(policy(2, "Own", 0));
        // Own has quota 0 and Staff has quota 30; the user test expects Staff, reached through
        // group staff, as the applied policy, with a limit of 30.
        PolicyStore.getInstance().add(policy(3, "Staff", 30));
        GroupLookup groups = GroupLookup.getInstance();
        groups.add(group(5, "staff", 3));
        groups.add(group(6, "lab", 0));
        groups.rebuild();
        LoginSessionRegistry registry = LoginSessionRegistry.getInstance();
        UserInfo alice = new UserInfo();
        alice.id = 1;
        alice.username = "Alice";
        alice.policyId = 2;
        // The token that the token-login test presents.
        alice.token = "ALICE123";
        registry.addUser(alice);
        registry.addUserGroup(1, 5);
        registry.addUserGroup(1, 6);
        // Called after Alice and both group links are added.
        registry.reload();

        AppConfig config = AppConfig.getInstance();
        config.listenIp = "127.0.0.1";
        // The probe socket takes a free port and closes it before the listener starts, so the
        // listener can bind that port.
        try (ServerSocket probe = new ServerSocket(0)) {
            config.loginPort = probe.getLocalPort();
        }
        // as Main does
        new LoginListener().start();
        // Up to 50 tries, each a connect with a 200 ms timeout and then 100 ms of sleep, about 15
        // s in all. The first successful connect returns; if none succeeds, start still returns
        // and the tests fail on their own calls.
        for (int i = 0; i < 50; i++) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(config.listenIp, config.loginPort), 200);
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
    }

    @AfterAll
    static void stop() {
        System.setProperty("user.dir", oldUserDir);
        // Rerun so AppPaths follows the restored user.dir.
        AppPaths.init();
    }

    private static Policy policy(int id, String name, int quota) {
        Policy p = new Policy();
        p.policyId = id;
        p.policyName = name;
        p.quota = quota;
        return p;
    }

    private static Group group(int id, String name, int policyId) {
        Group g = new Group();
        g.groupId = id;
        g.groupName = name;
        g.policyId = policyId;
        g.policyPoints = 10;
        return g;
    }

    /**
     * The proxy answers getRemoteAddr with ip and returns null for every other method, so any
     * method on it with a primitive return type throws NullPointerException.
     */
    private static HttpServletRequest requestFrom(String ip) {
        return (HttpServletRequest) Proxy.newProxyInstance(LoginListenerTest.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class },
                (proxy, method, args) -> method.getName().equals("getRemoteAddr") ? ip : null);
    }

    @Test
    void webLoginAndIpSessionMakeTheUserKnownByIp() throws Exception {
        LoginSessionRegistry registry = LoginSessionRegistry.getInstance();
        UserLoginDao web = new UserLoginDao(requestFrom(WEB_CLIENT_IP));

        // A lowercase name matches the stored "Alice"; a wrong password leaves no session at the
        // address.
        assertFalse(web.login("alice", "wrong"));
        assertNull(registry.findByIp(WEB_CLIENT_IP));
        assertTrue(web.login("alice", PASSWORD));
        assertEquals("Alice", registry.findByIp(WEB_CLIENT_IP).username);

        // an IP session is for the address the request comes from, and is kept in ip_session
        assertFalse(web.createIpSession("Alice", "wrong"));
        assertTrue(web.createIpSession("Alice", PASSWORD));
        assertEquals("Alice", registry.findByIp("127.0.0.1").username);
        try (Database db = DbPool.getInstance().getConfigDb()) {
            assertEquals("Alice", db.queryString("select uname from ip_session where ip = '127.0.0.1'"));
        }

        UserTestDao admin = new UserTestDao();
        assertEquals("Alice", admin.findUser(WEB_CLIENT_IP));
        // An address with no session gives an empty string, not null.
        assertEquals("", admin.findUser("127.0.0.99"));

        // The reset removes both the web session and the IP session, and the ip_session row.
        assertTrue(admin.loginSessionReset("alice"));
        assertNull(registry.findByIp(WEB_CLIENT_IP));
        assertNull(registry.findByIp("127.0.0.1"));
        try (Database db = DbPool.getInstance().getConfigDb()) {
            assertEquals(0, db.queryInt("select count(*) from ip_session"));
        }
    }

    @Test
    void aSaltedStoredPasswordVerifiesOnWebLoginAndIpSession() {
        UserLoginDao web = new UserLoginDao(requestFrom("127.0.0.11"));
        try (Database db = DbPool.getInstance().getConfigDb()) {
            // A salted hash replaces the SHA-1 digest for this test only.
            db.update("update user set passwd = ? where name = 'Alice'", PasswordHash.hash(PASSWORD));
            assertTrue(web.login("alice", PASSWORD));
            assertTrue(web.createIpSession("Alice", PASSWORD));
            assertFalse(web.createIpSession("Alice", "wrong"));
        } finally {
            // The reset runs first to drop the sessions this test made, and then the SHA-1 digest
            // is restored for the other tests.
            new UserTestDao().loginSessionReset("alice");
            try (Database db = DbPool.getInstance().getConfigDb()) {
                db.update("update user set passwd = ? where name = 'Alice'", DigestUtils.shaHex(PASSWORD));
            }
        }
    }

    @Test
    void aLogoutEndsTheIpSessionThatARestartLoads() {
        assertTrue(new UserLoginDao(requestFrom(WEB_CLIENT_IP)).createIpSession("Alice", PASSWORD));
        // the user page's logout, "/LO 127.0.0.1", as ConfigLoader runs it
        LoginSessionRegistry.getInstance().logoutUser("127.0.0.1");
        try (Database db = DbPool.getInstance().getConfigDb()) {
            assertEquals(0, db.queryInt("select count(*) from ip_session where ip = '127.0.0.1'"));
        }
    }

    @Test
    void aTokenLoginFromTheUserPageIsForTheBrowsersAddress() {
        // A lowercase name and Alice's token from setup; the session is registered at the
        // request's address.
        assertTrue(new UserLoginDao(requestFrom("127.0.0.10")).createIpSessionByToken("alice", "ALICE123"));
        assertEquals("Alice", LoginSessionRegistry.getInstance().findByIp("127.0.0.10").username);
        try (Database db = DbPool.getInstance().getConfigDb()) {
            assertEquals("Alice", db.queryString("select uname from ip_session where ip = '127.0.0.10'"));
        }
    }

    @Test
    void anIpSessionWithAnEmptyPasswordIsRefused() throws Exception {
        // a directory that lets a DN with an empty password bind (an unauthenticated bind)
        InMemoryDirectoryServerConfig dirConfig = new InMemoryDirectoryServerConfig("dc=test");
        dirConfig.setListenerConfigs(
                InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
        // Every simple bind is rewritten into an anonymous bind, which succeeds for any DN. The
        // refusal must therefore come from the service's own check of the empty password.
        dirConfig.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
            @Override
            public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) {
                request.setRequest(new SimpleBindRequest());
            }
        });
        InMemoryDirectoryServer dir = new InMemoryDirectoryServer(dirConfig);
        dir.startListening();
        try (Database db = DbPool.getInstance().getConfigDb()) {
            // Row 9 has no admin credentials, and Alice is pointed at it so her password check
            // goes to this directory.
            db.update("insert into ldap(id, host, port, basedn, ldap_type) values(9, '127.0.0.1', ?, 'dc=test', 2)",
                    dir.getListenPort());
            db.update("update user set ldap_id = 9 where name = 'Alice'");
            assertFalse(ReclassifyService.getInstance().createIpSession("Alice", ""));
            // Puts Alice back on local password checks for the other tests.
            db.update("update user set ldap_id = 0 where name = 'Alice'");
        } finally {
            dir.shutDown(true);
        }
    }

    @Test
    void testUserReportsGroupsPoliciesAndQuotaOfKnownUsersOnly() {
        UserTestDao admin = new UserTestDao();
        // Consumes one unit of Alice's quota, which the report below expects as 1.
        ScreenTimeLimiter.getInstance().consumeQuota("Alice");

        UserTestData data = admin.test("alice");
        // Group names are joined with ", " in the order the groups were linked to Alice.
        assertEquals("staff, lab", data.groupName);
        assertEquals("Own", data.policyName);
        assertEquals("Staff", data.appliedPolicyName);
        assertEquals(30, data.quotaLimit);
        assertEquals(1, data.quotaConsumed);
        assertFalse(data.isFreeTime);

        assertTrue(admin.quotaReset("alice"));
        assertEquals(0, admin.test("alice").quotaConsumed);

        // An unknown user gives an empty group name, and quotaReset returns false.
        assertEquals("", admin.test("bob").groupName);
        assertFalse(admin.quotaReset("bob"));
    }
}
