/*
 * Tests the SearchOption clause builder, the ParamTest input checks, and a few small helpers: the
 * new-version check against a version file, the licence key check, LoginRediDic's memory of
 * redirected domains, and the GUI language list taken from a list file and the language folders.
 */
package nxd.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import admin.AppPaths;

import org.junit.jupiter.api.Test;

/** Search clauses, parameter checks, and the update notice, licence key, redirect memory and language list. */
class SearchParamRulesTest extends GzDaoHome {

    @Test
    void searchClausesEscapeValuesAndTakeBracketsAsExactMatch() {
        SearchOption o = new SearchOption();
        // LIKE wraps the value in % and doubles the quote, a bracketed POST_LIKE value becomes an
        // exact match, an empty value adds no clause, and a boolean becomes 'TRUE'.
        o.addKw("name", "o'k", SearchOption.LIKE);
        o.addKw("domain", "[a.example]", SearchOption.POST_LIKE);
        o.addKw("skipped", "", SearchOption.LIKE);
        o.addKw("flag", true);
        assertEquals("name like '%o''k%' or domain = 'a.example' or flag = 'TRUE'", o.toSql(SearchOption.OR));
    }

    @Test
    void parameterRulesRefuseBadInput() {
        // Entries are separated by spaces; a single address, a CIDR, a range and a name token all
        // pass, so the result is "". Otherwise the first bad entry is returned.
        assertEquals("", ParamTest.findInvalidAllowedIp("127.0.0.1 127.0.0.0/8 127.0.0.1-127.0.0.9 px1"));
        // A range whose start is above its end is invalid.
        assertEquals("127.0.0.9-127.0.0.1", ParamTest.findInvalidAllowedIp("127.0.0.1 127.0.0.9-127.0.0.1"));
        // A prefix length of 40 is beyond 32.
        assertEquals("127.0.0.0/40", ParamTest.findInvalidAllowedIp("127.0.0.0/40"));
        assertTrue(ParamTest.isValidClassificationRule("casino"));
        // An empty alternative inside the group is refused, as is the bare * in "x*".
        assertFalse(ParamTest.isValidClassificationRule("(bet|)"));
        assertFalse(ParamTest.isValidClassificationRule("x*"));
        // host:port is accepted only with a nonzero port.
        assertTrue(ParamTest.isValidUpstreamDnsServer("127.0.0.2:5353"));
        assertFalse(ParamTest.isValidUpstreamDnsServer("127.0.0.2:0"));
        // Eight characters pass, seven do not.
        assertTrue(ParamTest.isValidToken("AB12cd34"));
        assertFalse(ParamTest.isValidToken("AB12cd3"));
        assertTrue(ParamTest.isValidBlockIp("127.0.0.1, 127.0.0.2"));
    }

    @Test
    void versionNoticeLicenceKeyRedirectMemoryAndLanguageList() throws Exception {
        // Version parts are compared as numbers: 4.10 counts as newer, although as text "4.10"
        // sorts before "4.7".
        write(AppPaths.newVersionFile, "4.10.0.0");
        assertTrue(GlobalDao.hasNewVersion());
        write(AppPaths.newVersionFile, "4.7.3.1");
        assertFalse(GlobalDao.hasNewVersion());

        assertFalse(new LicenseDao().updateLicenseKey("not-a-key"));
        // A refused key leaves no update_time row.
        assertEquals(0, q("select count(*) from update_time"));

        LoginRediDic redirected = new LoginRediDic();
        redirected.addDomain("a.example");
        assertTrue(redirected.isRedirected("a.example"));
        assertFalse(redirected.isRedirected("b.example"));

        // fr has no dict.txt, so it is dropped; the codes come back upper-cased, in the file's
        // order.
        write(AppPaths.guiLangFile, "de -> Deutsch\nen -> English\nfr -> Francais\n");
        write(AppPaths.guiLangDir + "/en/dict.txt", "");
        write(AppPaths.guiLangDir + "/de/dict.txt", "");
        assertEquals("DE Deutsch, EN English", new UnivCache().getGuiLangList().stream()
                .map(a -> a[0] + " " + a[1]).collect(Collectors.joining(", ")));
    }
}
