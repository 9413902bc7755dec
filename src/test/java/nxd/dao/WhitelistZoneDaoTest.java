/*
 * Exercises the data-access classes for domain and keyword whitelists, temporary whitelists,
 * redirections, zone transfers, zone files, LDAP hosts and the built-in category list against the
 * database that GzDaoHome provides. Each test inserts through a DAO and checks that malformed or
 * duplicate input is refused. It then reads the row back, updates and deletes it, and where the
 * DAO can export, writes a file and imports it again to show the fields come back intact. A
 * successful insert is paired with a check that notified returns true for the table's name, while
 * sql and q write and read rows directly so a test can build cases the DAO itself would refuse.
 */
package nxd.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import admin.AppPaths;
import dbutil.lib.DateUtil;
import nxd.data.JahaslistData;
import nxd.data.LdapData;
import nxd.data.RedirectionData;
import nxd.data.WhitelistData;
import nxd.data.WhitelistTempData;
import nxd.data.ZoneFileData;
import nxd.data.ZoneTransferData;

import org.junit.jupiter.api.Test;

/** Whitelists, redirections, zones, LDAP hosts and the built-in category list. */
class WhitelistZoneDaoTest extends GzDaoHome {

    @Test
    void domainWhitelistIsCheckedAndSurvivesACsvRoundTrip() {
        WhitelistDomainDao d = new WhitelistDomainDao();
        // A value containing spaces fails the domain check, so insert returns false.
        assertFalse(d.insert(new WhitelistData() {{ domain = "not a domain"; }}));
        // a policy given by name, not id, fails its link row: not added
        assertFalse(d.insert(new WhitelistData() {{ domain = "named.example"; appliedPolicyArr = new String[] { "Default" }; }}));
        // The wildcard domain, a description holding a comma and a policy given by its id are the
        // fields the CSV round trip below must bring back unchanged.
        WhitelistData w = new WhitelistData() {{
            domain = "*.wl.example"; description = "a, b"; bypassFilter = true; appliedPolicyArr = new String[] { "1" };
        }};
        assertTrue(d.insert(w) && notified("whitelist"));
        // Inserting the same data a second time is refused as a duplicate domain.
        assertFalse(d.insert(w));
        // A system row is written by SQL, and delete must refuse it, so system entries cannot be
        // removed through the DAO.
        sql("insert into whitelist(domain, system_flag) values('sys.wl.example', 'TRUE')");
        assertFalse(d.delete(q("select id from whitelist where domain = 'sys.wl.example'")));

        WhitelistData got = d.selectOneByDomain("*.wl.example");
        got.adminBlock = true;
        // The policy list is given again in appliedPolicyArr, the same form insert takes; after
        // the import only policy 1 is linked.
        got.appliedPolicyArr = new String[] { "1" };
        assertTrue(d.update(got));
        // Only one row matches "wl.example", although the system row sys.wl.example also contains
        // that text; writeCsvFile exports what this search matches.
        WhitelistDomainDao search = new WhitelistDomainDao() {{ addKw("wl.example"); }};
        assertEquals(1, search.selectCount());
        assertTrue(search.writeCsvFile("wl.csv"));
        // Deleting first means the import below adds a fresh row instead of meeting a duplicate.
        assertTrue(d.delete(got.id));
        assertFalse(d.hasDomainAlready("*.wl.example"));

        // importFile returns the number of rows added, 1 here for the single exported entry, read
        // from the folder writeCsvFile wrote to.
        assertEquals(1, d.importFile(AppPaths.exportDir + "/wl.csv"));
        got = d.selectOneByDomain("*.wl.example");
        assertEquals("a, b", got.description);
        // bypassFilter from the insert and adminBlock from the update come back set while
        // bypassAuth stays unset, so each flag keeps its own value through the file.
        assertTrue(got.bypassFilter && got.adminBlock && !got.bypassAuth);
        assertEquals("[1]", got.appliedPolicyMap.keySet().toString());
    }

    @Test
    void keywordWhitelistIsCheckedAndSurvivesACsvRoundTrip() {
        WhitelistKeywordDao d = new WhitelistKeywordDao();
        // A keyword of two words is refused, just as a domain with spaces is.
        assertFalse(d.insert(new WhitelistData() {{ keyword = "two words"; }}));
        // As with domains, a policy given by name instead of id makes the insert fail.
        assertFalse(d.insert(new WhitelistData() {{ keyword = "named"; appliedPolicyArr = new String[] { "Default" }; }}));
        WhitelistData w = new WhitelistData() {{ keyword = "tube"; bypassLog = true; }};
        assertTrue(d.insert(w) && notified("whitelist_kw"));
        assertFalse(d.insert(w));

        WhitelistData got = d.selectOneByKeyword("tube");
        got.dropPacket = true;
        got.appliedPolicyArr = new String[] { "1" };
        assertTrue(d.update(got));
        // "ub" lies inside "tube", so keyword search matches any substring, not just a prefix.
        WhitelistKeywordDao search = new WhitelistKeywordDao() {{ addKw("ub"); }};
        assertEquals(1, search.selectCount());
        assertTrue(search.writeCsvFile("kw.csv"));
        assertTrue(d.delete(got.id));

        assertEquals(1, d.importFile(AppPaths.exportDir + "/kw.csv"));
        // With import returning 1, only the data row was added; no keyword named Keyword exists
        // afterwards.
        assertFalse(d.hasKeywordAlready("Keyword"));
        got = d.selectOneByKeyword("tube");
        // bypassLog from the insert and dropPacket from the update both survive the round trip,
        // while adminBlock stays unset.
        assertTrue(got.bypassLog && got.dropPacket && !got.adminBlock);
        assertEquals("[1]", got.appliedPolicyMap.keySet().toString());
    }

    @Test
    void temporaryWhitelistRedirectionsAndZoneTransfersAreCheckedListedAndDeleted() {
        // The DAO is built with the keyword zed, the uname of the entry added below, and its list
        // and count are what the checks read.
        WhitelistTempDao t = new WhitelistTempDao() {{ addKw("zed"); }};
        assertFalse(t.insert(new WhitelistTempData() {{ domain = "bad domain"; }}));
        assertTrue(t.insert(new WhitelistTempData() {{ domain = "tmp.example"; uname = "zed"; }}) && notified("whitelist_temp"));
        WhitelistTempData e = t.selectList().get(0);
        assertEquals("tmp.example", e.domain);
        // ctime was not given, so the insert stamps it; it must fall within 60 of DateUtil.now().
        assertTrue(e.ctime > DateUtil.now() - 60);
        assertTrue(t.delete(e.id));
        assertEquals(0, t.selectCount());

        RedirectionDao r = new RedirectionDao();
        // A destination without a dot is refused, while an IPv4 address is accepted.
        assertFalse(r.insert(new RedirectionData() {{ src = "src.example"; dst = "nodot"; }}));
        assertTrue(r.insert(new RedirectionData() {{ src = "src.example"; dst = "127.0.0.3"; }}) && notified("redirection"));
        assertEquals("127.0.0.3", r.selectList().get(0).dst);
        assertTrue(r.delete(r.selectList().get(0).id));
        assertEquals(0, r.selectCount());

        ZoneTransferDao z = new ZoneTransferDao();
        // A zone-transfer target given as a host name is refused; an IPv4 address is accepted.
        assertFalse(z.insert(new ZoneTransferData() {{ domain = "xfr.test"; ip = "xfr-host"; }}));
        assertTrue(z.insert(new ZoneTransferData() {{ domain = "xfr.test"; ip = "127.0.0.5"; }}) && notified("zone_transfer"));
        assertTrue(z.delete(z.selectList().get(0).id));
        assertEquals(0, z.selectCount());
    }

    @Test
    void zoneFilesComeFromTheTemplateAndAreCheckedBeforeSaving() throws Exception {
        // The template holds a #{serial} placeholder and name-server and admin names under
        // example.com; insert builds each new zone's text from this file.
        write(AppPaths.templateDir + "/primary-zone.txt", "$TTL 60\n"
                + "@ IN SOA ns.example.com. root.example.com. #{serial} 60 60 60 60\n@ IN NS ns.example.com.\n");
        ZoneFileDao d = new ZoneFileDao();
        // A zone with no domain is refused.
        assertFalse(d.insert(new ZoneFileData()));
        assertTrue(d.insert(new ZoneFileData() {{ domain = "zone.test"; }}) && notified("zone_file"));
        assertFalse(d.insert(new ZoneFileData() {{ domain = "zone.test"; }}));

        ZoneFileData z = d.selectList().get(0);
        // The template's example.com names are replaced by the zone's domain, and #{serial} by a
        // serial in the form yyyyMMdd01, that is today's date followed by 01.
        assertTrue(z.zone.contains("ns.zone.test. root.zone.test. " + DateUtil.formatNow("yyyyMMdd01")), z.zone);
        // testZone parses the zone text and throws on a bad record; the fresh zone passes.
        d.testZone(z);
        z.zone += "\nwww IN A 999.0.0.1";
        assertThrows(Exception.class, () -> d.testZone(z));
        assertFalse(d.update(z));
        // Changing 999 to 127 makes the record valid, so update now saves the zone together with
        // bypassLog.
        z.zone = z.zone.replace("999", "127");
        z.bypassLog = true;
        assertTrue(d.update(z));
        assertTrue(d.selectOne(z.id).bypassLog);
        assertTrue(d.delete(z.id));
        assertEquals(0, d.selectCount());
    }

    @Test
    void ldapHostsKeepEveryFieldAndTakeTheirUsersAlongWhenDeleted() {
        LdapDao d = new LdapDao();
        LdapData h = new LdapData() {{ host = "ldap.example"; admin = "cn=admin"; basedn = "dc=example"; }};
        // A host name instead of an IP address is refused.
        assertFalse(d.insert(h));
        h.host = "127.0.0.6";
        h.useSsl = true;
        h.port = 636;
        h.excludeKeyword = "temp";
        assertTrue(d.insert(h) && notified("ldap"));
        // A row of ldap_type 1 is added by SQL, yet selectCount still reports 1, so this DAO
        // leaves rows of that type out.
        sql("insert into ldap(host, ldap_type) values('127.0.0.7', 1)");
        assertEquals(1, d.selectCount());
        h = d.selectList().get(0);
        assertTrue(h.useSsl);
        assertEquals(636, h.port);
        assertEquals("temp", h.excludeKeyword);

        h.basedn = "dc=other";
        assertTrue(d.update(h));
        assertEquals("dc=other", d.selectOne(h.id).basedn);
        // A user and a group tied to the host by ldap_id must go when the host is deleted; their
        // two counts summed must be zero.
        sql("insert into user(name, ldap_id) values('lu', ?)", h.id);
        sql("insert into grp(name, ldap_id) values('lg', ?)", h.id);
        assertTrue(d.delete(h.id));
        assertNull(d.selectOne(h.id));
        assertEquals(0, q("select count(*) from user where ldap_id = ?", h.id)
                + q("select count(*) from grp where ldap_id = ?", h.id));
    }

    @Test
    void builtinListIsSearchedExportedAndImported() {
        JahaslistDao d = new JahaslistDao();
        // The field holds several names split on spaces, the double space included; "nodot" has no
        // dot and is not stored, so two rows result.
        assertTrue(d.insert(new JahaslistData() {{ domain = "a.jh.example  b.jh.example nodot"; categoryId = 39; }}));
        // With no keyword the list comes back empty, even though two rows were just stored.
        assertTrue(d.selectList().isEmpty());
        // "a.jh" matches from the start of the domain and finds only a.jh.example.
        JahaslistDao prefix = new JahaslistDao() {{ addKw("a.jh"); }};
        assertEquals(1, prefix.selectCount());
        // The keyword with a leading "__" finds both rows, so it matches within the domain, not
        // only at its start.
        JahaslistDao anywhere = new JahaslistDao() {{ addKw("__jh.example"); }};
        assertEquals(2, anywhere.selectCount());
        assertEquals(39, anywhere.selectList().get(0).categoryId);
        assertEquals(2, new PolicyGloblistDao().selectCount());

        // exportFile returns the path it wrote, ending in .nxz; after deleteAll empties the list,
        // importFile reads that file back and returns the 2 rows restored.
        String nxz = d.exportFile();
        assertTrue(nxz.endsWith(".nxz"), nxz);
        assertTrue(d.deleteAll());
        assertEquals(0, anywhere.selectCount());
        assertEquals(2, d.importFile(nxz));
        assertEquals(2, anywhere.selectCount());
        // Deleting a.jh.example by the id the prefix search finds leaves one row.
        assertTrue(d.delete(prefix.selectList().get(0).id));
        assertEquals(1, anywhere.selectCount());

        // The com.au row is inserted with category 5 and, after sanitizeJahaslist, reads back with
        // category 99.
        assertTrue(d.insert(new JahaslistData() {{ domain = "com.au"; categoryId = 5; }}));
        d.sanitizeJahaslist();
        assertEquals(99, new JahaslistDao() {{ addKw("com.au"); }}.selectList().get(0).categoryId);
    }
}
