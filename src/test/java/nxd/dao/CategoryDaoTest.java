/*
 * Exercises the category DAOs in the AfDaoHome scratch home. A built-in category file written
 * before the tests, and deleted after them, supplies categories 1 and 2; a custom row is added and
 * its names registered in CategoryNameLookup. Each test compares DAO results with rows read back
 * through DaoUtil handles and with the update_time notices the writes leave. The classifier test
 * serves a page from a local HttpServer and the lookup test starts a LocalListener on a free port,
 * so both need loopback networking.
 */
package nxd.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;

import admin.AppConfig;
import admin.AppPaths;
import com.sun.net.httpserver.HttpServer;
import nxd.category.BuiltinCategoryList;
import nxd.category.CategoryNameLookup;
import nxd.classifier.ClassifierService;
import nxd.data.CategoryDomainData;
import nxd.data.ClassifierRulesetData;
import nxd.filter.DomainChecker;
import nxd.net.LocalListener;

import org.apache.commons.codec.binary.Base64;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Category source and domains (CSV export/import), classifier rules and a test URL, classified and
 * excluded domains, block pages, domain lookup. Categories: 1 Advertising, 2 Adult, custom 100 Mine.
 */
class CategoryDaoTest extends AfDaoHome {

    /**
     * Holds BuiltinCategoryList's enabled flag from before the tests so noCategories can put it
     * back after reloading without the file.
     */
    private static boolean builtinEnabled;

    @BeforeAll
    static void categories() throws Exception {
        Files.writeString(Paths.get(AppPaths.resourcesFolder, "category-builtin.txt"), "1,Advertising,Ads\n2,Adult,Adult sites\n");
        builtinEnabled = BuiltinCategoryList.getInstance().enabled;
        // load() reads the file just written, so the DAO sees the two built-in categories.
        BuiltinCategoryList.getInstance().load();
        sql(DaoUtil.getDbConfig(), "insert into category_custom(name) values('Mine')");
        CategoryNameLookup.getInstance().addName(1, "Advertising");
        CategoryNameLookup.getInstance().addName(2, "Adult");
        CategoryNameLookup.getInstance().addName(100, "Mine");
    }

    @AfterAll
    static void noCategories() throws Exception {
        Files.delete(Paths.get(AppPaths.resourcesFolder, "category-builtin.txt"));
        BuiltinCategoryList.getInstance().load();
        BuiltinCategoryList.getInstance().enabled = builtinEnabled;
    }

    @Test
    void categorySource() throws Exception {
        CategorySystemDao dao = new CategorySystemDao();
        // The count of 2 comes from the file's two lines; index 1 is Adult, the second line.
        assertEquals(2, dao.selectCount());
        assertEquals("Adult", dao.selectList().get(1).name);
        assertEquals("Ads", dao.selectOne(1).description);
        // Zvelo needs its licence; 8 keeps a copy of the list; an unknown type is 5
        assertFalse(dao.updateBlacklistType(3));
        assertTrue(dao.updateBlacklistType(8) && dao.isGloblist());
        assertEquals(0, dao.selectCount());
        // Switching to type 8 empties the list (count 0) and leaves a .bak copy of the blacklist
        // file.
        assertTrue(Files.exists(Paths.get(AppPaths.blacklistFile + ".bak")));
        // An unknown type is accepted (true) but stored as 5.
        assertTrue(dao.updateBlacklistType(42));
        assertEquals(5, dao.getBlacklistType());
    }

    @Test
    void categoryDomains() throws Exception {
        CategorySystemDao dao = new CategorySystemDao();
        // A mixed-case domain is accepted; a name with a space and the unknown category 77 are
        // refused.
        assertTrue(dao.addDomain(domain("Ads.Example", 1)));
        assertTrue(dao.addDomain(domain("mine.example", 100)));
        assertFalse(dao.addDomain(domain("bad domain", 1)));
        assertFalse(dao.addDomain(domain("x.example", 77)));
        // Two successful adds leave only one category_domain notice.
        assertEquals(List.of("category_domain"), notices());

        // This export holds only the custom domain, written as domain,categoryName with no
        // trailing newline.
        assertTrue(dao.exportFile("custom.csv", false));
        assertEquals("mine.example,Mine", Files.readString(Paths.get(AppPaths.exportDir, "custom.csv")));
        // A name that climbs out of the export folder with ../ is refused.
        assertFalse(dao.exportFile("../out.csv"));
        assertTrue(dao.exportFile("system.csv"));
        // deleteAll leaves one row in category_domain.
        assertTrue(dao.deleteAll());
        assertEquals(1, queryInt(DaoUtil.getDbConfig(), "select count(*) from category_domain"));

        // the lines from the 20000th on go to the config DB as well
        Path file = Paths.get(AppPaths.exportDir, "system.csv");
        // The appended blank line and 19,999 filler lines push late.example past the 20000th line;
        // its category is given by name in lower case.
        Files.writeString(file, "\n" + "skipped\n".repeat(19999) + "late.example,adult", StandardOpenOption.APPEND);
        // Clears the notices left by the export and delete steps so the next check sees only the
        // import's.
        notices();
        // importFile returns 2, after which category 1 and late.example each have a config-DB row.
        assertEquals(2, dao.importFile(file.toString()));
        assertEquals(List.of("category_domain"), notices());
        assertEquals(2, queryInt(DaoUtil.getDbConfig(), "select count(*) from category_domain where category_id = 1 or domain = 'late.example'"));

        // Removing late.example by id and then category 100 leaves one category_domain row.
        assertTrue(dao.deleteDomain(queryInt(DaoUtil.getDbConfig(), "select id from category_domain where domain = 'late.example'")));
        assertTrue(dao.delete(100));
        assertEquals(1, queryInt(DaoUtil.getDbConfig(), "select count(*) from category_domain"));
    }

    @Test
    void classifierRules() throws Exception {
        ClassifierRulesetDao dao = new ClassifierRulesetDao();
        assertTrue(dao.insert(rule("T", "casino", 2)));
        // A duplicate of an existing rule and the keyword poker| are refused.
        assertFalse(dao.insert(rule("T", "casino", 2)));
        assertFalse(dao.insert(rule("T", "poker|", 2)));
        assertTrue(dao.insert(rule("A", "ad(s|verts),banner", 1)));
        // mod_cnt counts the two accepted inserts, not the refused ones.
        assertEquals(2, queryInt(DaoUtil.getDbConfig(), "select mod_cnt from classifier_setup"));

        // The search term Adult narrows the list to one rule, whose points become 70; the restore
        // check below expects that 70 to survive export and import.
        dao.addKw("Adult");
        assertEquals(1, dao.selectCount());
        var r = dao.selectList().get(0);
        r.points = 70;
        assertTrue(dao.update(r));
        sql(DaoUtil.getDbConfig(), "update classifier_ruleset set hits = 4");
        assertTrue(dao.resetHits());
        assertEquals(0, queryInt(DaoUtil.getDbConfig(), "select sum(hits) from classifier_ruleset"));

        // export, import, and the export as the default rules
        assertTrue(new ClassifierRulesetDao().exportFile("rules.csv"));
        Path file = Paths.get(AppPaths.exportDir, "rules.csv");
        // Importing the exported file back returns 2, one per rule.
        assertEquals(2, dao.importFile(file.toString()));
        // Copying the export into the template folder makes it the default set that restoreDefault
        // reads after deleteAll.
        Files.copy(file, Paths.get(AppPaths.templateDir, "classifier-ruleset.txt"));
        assertTrue(dao.deleteAll());
        assertTrue(dao.restoreDefault());
        var list = new ClassifierRulesetDao().selectList();
        assertEquals(70, list.get(0).points);
        assertEquals("ad(s|verts),banner", list.get(1).keyword);
        // Only one classifier_ruleset notice remains, though the rules were changed several times.
        assertEquals(List.of("classifier_ruleset"), notices());

        // a test URL, served here, is classified by the rules
        sql(DaoUtil.getDbConfig(), "update classifier_setup set dns_test_timeout = 0");
        ClassifierService.getInstance().reload();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            // A length of 0 sends the body chunked; the page title contains casino, the keyword of
            // the category-2 rule, so the URL should classify as Adult.
            x.sendResponseHeaders(200, 0);
            x.getResponseBody().write("<title>Casino night</title>".getBytes());
            x.close();
        });
        server.start();
        var d = new ClassifierTestDao().test("http://127.0.0.1:" + server.getAddress().getPort() + "/a");
        // The server is stopped before the assertion so it is not left running if the check fails.
        server.stop(0);
        assertEquals("Adult", d.categoryName);
    }

    @Test
    void classifiedAndExcludedDomains() {
        // Three classified domains, one with category 0; stats of 10 total, 7 classified and 1
        // error; three excluded domains, two with reason cdn.
        sql(DaoUtil.getDbJahaslistMaster(), "insert into domain_classified(domain, title, category_id, category_name) values"
                + " ('casino.test', 'Casino', 2, 'Adult'), ('news.test', 'News', 0, ''), ('ads.test', 'Ads', 1, 'Advertising')",
                "update classified_stats set total_count = 10, classified_count = 7, error_count = 1",
                "insert into domain_excluded(domain, reason) values('cdn1.test', 'cdn'), ('cdn2.test', 'cdn'), ('ip.test', 'ip')");
        ClassifiedDao classified = new ClassifiedDao();
        classified.addKw("Adult");
        assertEquals(1, classified.selectCount());
        // A new DAO drops the Adult search term before limit and page are set.
        classified = new ClassifiedDao();
        classified.limit = 2;
        assertEquals(2, classified.selectClassifiedOnly().size());
        // With limit 2, page 2 holds the third row, the Casino one.
        classified.page = 2;
        var c = classified.selectList().get(0);
        assertEquals("Casino", classified.selectOne(c.id).title);
        // 77 fits 7 classified out of 10 − 1 errored = 9, i.e. 77.7 % cut to 77.
        assertEquals(77, classified.getStats().hitPercentage);
        assertTrue(classified.delete(c.id) && classified.selectCount() == 2);
        assertTrue(classified.deleteAll());
        // Both the row count and the stats total must be 0, so deleteAll also resets the stats.
        assertEquals(0, classified.selectCount() + classified.getStats().totalCount);

        ExcludedDao excluded = new ExcludedDao();
        excluded.addKw("cdn");
        assertEquals(2, excluded.selectCount());
        excluded.limit = 1;
        // Page 2 of size 1 is the second cdn match, which must be cdn1.test.
        excluded.page = 2;
        int id = excluded.selectList().get(0).id;
        assertEquals("cdn1.test", excluded.selectOne(id).domain);
        assertTrue(excluded.delete(id) && excluded.deleteAll());
        assertEquals(0, new ExcludedDao().selectCount());
    }

    @Test
    void blockPagesAndDomainLookup() throws Exception {
        Path login = Paths.get(AppConfig.getInstance().getWebappDir(), "block,login.jsp");
        // The login page file is written first so the check below shows writeCache removes it when
        // login_page is empty.
        Files.writeString(login, "old");
        // The block page is stored in Base64; writeCache must decode it into block,block.jsp
        // beside the login file.
        sql(DaoUtil.getDbConfig(), "update block_page set block_page = '" + Base64.encodeBase64String("<p>no</p>".getBytes())
                + "', login_page = ''");
        new BlockPageDao().writeCache();
        assertEquals("<p>no</p>", Files.readString(login.resolveSibling("block,block.jsp")));
        assertFalse(Files.exists(login));

        // A fresh free port is set before LocalListener starts, so it does not clash with the port
        // chosen in enterHome.
        AppConfig.getInstance().port = freePort();
        new LocalListener().start();
        sql(DaoUtil.getDbBlacklist(), "insert into domain_jahas(domain, category) values('casino.example', '2')");
        DomainChecker.getInstance().reload();
        // Polls until SystemCommand.getCacheSize() is non-null or 50 × 100 ms = 5 s have passed.
        for (int i = 0; i < 50 && SystemCommand.getCacheSize() == null; i++) {
            Thread.sleep(100);
        }
        assertEquals("Adult", new DomainTestDao().test("http://www.casino.example/index.html").category);
        assertEquals("www.casino.example", new DomainTestDao().test("www.casino.example/a").domain);
    }

    private static CategoryDomainData domain(String name, int categoryId) {
        CategoryDomainData d = new CategoryDomainData();
        d.domain = name;
        d.categoryId = categoryId;
        return d;
    }

    private static ClassifierRulesetData rule(String target, String keyword, int categoryId) {
        ClassifierRulesetData r = new ClassifierRulesetData();
        r.target = target;
        r.keyword = keyword;
        r.points = 10;
        r.categoryId = categoryId;
        return r;
    }
}
