/*
 * Tests the policy DAO and the single-row settings DAOs. After each successful write it checks
 * notified(...) for the affected table name. The policy test covers name checks, copying another
 * policy's settings, saving the category array, keyword search, the rule that the built-in policy
 * cannot be deleted, and what happens to linked user and whitelist rows on delete. The settings
 * test reads each row's defaults from a fresh home, saves changed fields, checks trimming and
 * refusals, and checks that the mobile template is restored from the template file.
 */
package nxd.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import admin.AppPaths;
import nxd.data.MobileConfigData;
import nxd.data.PolicyCxBlockData;
import nxd.data.PolicyData;
import nxd.data.PolicyGloblistData;
import nxd.data.PolicyNxProxyData;
import nxd.data.PolicyProxyData;
import nxd.data.RadiusData;
import nxd.data.VxlogonData;

import org.junit.jupiter.api.Test;

/** Policies and the single-row settings pages. */
class PolicySettingsDaoTest extends GzDaoHome {

    @Test
    void policiesAreCheckedCopiedUpdatedAndDeletedWithTheirLinks() {
        PolicyDao d = new PolicyDao();
        // Refused because it clashes, apart from case, with the built-in policy "Default".
        assertFalse(d.insert(new PolicyData() {{ name = "default"; }}));
        assertTrue(d.insert(new PolicyData() {{ name = "Kids"; enableFilter = true; safeModeWithoutYoutube = true; quota = 30; }})
                && notified("policy"));
        int kids = d.selectOneByName("Kids").id;
        // copyId makes the new policy take over Kids' settings, so Teens gets enableFilter, safe
        // mode and quota 30, with blockAll still off.
        assertTrue(d.insert(new PolicyData() {{ name = "Teens"; copyId = kids; }}));
        PolicyData teens = d.selectOneByName("Teens");
        assertTrue(teens.enableFilter && teens.safeModeWithoutYoutube && !teens.blockAll);
        assertEquals(30, teens.quota);

        teens.blockAll = true;
        // The category array is saved as one comma-joined column, so { "3", "7" } reads back as
        // "3,7".
        teens.blockCategoryArr = new String[] { "3", "7" };
        assertTrue(d.update(teens));
        teens = d.selectOne(teens.id);
        assertTrue(teens.blockAll);
        assertEquals("3,7", teens.blockCategory);
        // The keyword matches by substring: "een" finds only Teens.
        assertEquals(1, new PolicyDao() {{ addKw("een"); }}.selectCount());
        assertEquals("Default", d.selectListAll().get(0).name);

        // Id 1 is the built-in policy, and deleting it is refused.
        assertFalse(d.delete(1));
        // Links a user, and a whitelist entry with bypass_filter on, to Teens so the delete below
        // has rows to deal with.
        sql("insert into user(name, policy_id) values('pu', ?)", teens.id);
        sql("insert into whitelist(domain, bypass_filter) values('pol.example', 'TRUE')");
        int wh = q("select id from whitelist where domain = 'pol.example'");
        sql("insert into wh_policy values(?, ?)", wh, teens.id);
        // Called without an assertion so that a policy notice from the setup steps does not count
        // toward the check after the delete.
        notified("policy");
        assertTrue(d.delete(teens.id) && notified("policy"));
        assertNull(d.selectOne(teens.id));
        // The user falls back to policy 1, and the whitelist entry loses its filter bypass.
        assertEquals(1, q("select policy_id from user where name = 'pu'"));
        assertEquals(1, q("select count(*) from whitelist where id = ? and bypass_filter = 'FALSE'", wh));
    }

    @Test
    void settingsRowsStartWithDefaultsAndSaveEveryField() throws Exception {
        PolicyProxyDao proxy = new PolicyProxyDao();
        PolicyProxyData pp = proxy.selectOne();
        assertEquals(60, pp.cacheTtl);
        pp.enableProxy = true;
        // Surrounding spaces are trimmed on save, so the value reads back as "casino".
        pp.blockedKeyword = " casino ";
        assertTrue(proxy.update(pp) && notified("policy_proxy"));
        pp = proxy.selectOne();
        assertTrue(pp.enableProxy && !pp.blockHttps);
        assertEquals("casino", pp.blockedKeyword);

        PolicyCxBlockDao cx = new PolicyCxBlockDao();
        // A newly built data object is saved whole; cacheTtl 9 replaces the default.
        assertTrue(cx.update(new PolicyCxBlockData() {{ enableFilter = true; cacheTtl = 9; }}) && notified("policy_cxblock"));
        assertTrue(cx.selectOne().enableFilter);
        assertEquals(9, cx.selectOne().cacheTtl);

        PolicyNxProxyDao nx = new PolicyNxProxyDao();
        PolicyNxProxyData nd = nx.selectOne();
        nd.useAutoSwitch = true;
        nd.localDns = "127.0.0.2";
        // newAutoSwitchDomain stores a new value, which the assertNotEquals below compares against
        // the one read before.
        assertTrue(nx.update(nd) && nx.newAutoSwitchDomain() && notified("policy_nxproxy"));
        PolicyNxProxyData nd2 = nx.selectOne();
        assertTrue(nd2.useAutoSwitch && nd2.localDns.equals("127.0.0.2") && !nd2.enableAndroid);
        assertNotEquals(nd.autoSwitchDomain, nd2.autoSwitchDomain);

        PolicyGloblistDao gl = new PolicyGloblistDao();
        // Only blockAds is set on the new object, so adRemove is saved as false.
        assertTrue(gl.update(new PolicyGloblistData() {{ blockAds = true; }}) && notified("policy_globlist"));
        assertTrue(gl.selectOne().blockAds && !gl.selectOne().adRemove);

        RadiusDao radius = new RadiusDao();
        RadiusData rd = radius.selectOne();
        // A fresh home's RADIUS accounting port is 1813.
        assertEquals(1813, rd.radiusAcctPort);
        rd.useRadius = true;
        rd.radiusSharedSecret = "s3";
        assertTrue(radius.update(rd) && notified("radius"));
        assertEquals("s3", radius.selectOne().radiusSharedSecret);

        VxlogonDao vx = new VxlogonDao();
        VxlogonData vd = vx.selectOne();
        assertEquals("vxlogon.home.arpa", vd.logonDomain);
        // A value that is not a domain name is refused, and the row keeps its old value.
        vd.logonDomain = "not a domain";
        assertFalse(vx.update(vd));
        vd.logonDomain = "on.home.arpa";
        vd.useVxlogon = true;
        assertTrue(vx.update(vd) && notified("vxlogon"));
        assertTrue(vx.selectOne().useVxlogon);

        MobileConfigDao mc = new MobileConfigDao();
        // An 8000-character template is over the length the DAO accepts.
        assertFalse(mc.update(new MobileConfigData() {{ template = "x".repeat(8000); }}));
        // restoreDefault reads the template from this file, so its content becomes the saved
        // template.
        write(AppPaths.templateDir + "/mobile-config.tpl", "<plist>#{uname}</plist>");
        assertTrue(mc.restoreDefault() && notified("mobile_config"));
        assertEquals("<plist>#{uname}</plist>", mc.selectOne().template);
    }
}
