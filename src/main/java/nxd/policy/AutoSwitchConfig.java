/*
 * Holds the auto-switch settings as public fields and turns them into two JSON documents: a filter
 * document returned by describeWindows and a bypass document returned by describeAndroid. Callers
 * set the fields and then call save or rebuildJson. The getters return the JSON from the most
 * recent rebuild, not the current field values. rebuildJson and both getters lock the same
 * instance, so a reader never sees a half-rebuilt document.
 */
package nxd.policy;

import admin.AppConfig;
import nxd.core.SystemOptions;
import nxd.util.TokenGenerator;
import dbutil.lib.DateUtil;
import dbutil.lib.StringUtils;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class AutoSwitchConfig {

    private static AutoSwitchConfig instance = null;

    private AppConfig config = null;

    public static final String PREFIX = "auto-switch-";

    public boolean enableFilter = false;
    public String domainName = "";
    public String localDomains = "";
    public String adDomain = "";
    public boolean sendUserAgent = false;
    private JSONObject filterJson = null;

    public boolean enableAuto = false;
    public String bypassPatterns = "";
    private JSONObject bypassJson = null;

    private AutoSwitchConfig() {
        this.config = AppConfig.getInstance();
        this.filterJson = new JSONObject();
        this.bypassJson = new JSONObject();
    }

    /**
     * Lazily creates the one shared instance on the first call.
     */
    public static AutoSwitchConfig getInstance() {
        if (instance == null) {
            instance = new AutoSwitchConfig();
        }
        return instance;
    }

    /**
     * Clears and refills both objects. The sb and ua keys are added only when set, so a reader
     * finds them absent rather than false; up is fixed at 120.
     */
    @SuppressWarnings("unchecked")
    public synchronized void rebuildJson() {
        this.filterJson.clear();
        this.bypassJson.clear();
        this.filterJson.put("ef", this.enableFilter);
        this.bypassJson.put("ea", this.enableAuto);
        if (this.config.sbEnabled) {
            this.filterJson.put("sb", true);
        }
        this.filterJson.put("up", 120);
        this.filterJson.put("nv", "4.7.3.2");
        this.filterJson.put("dn", this.domainName);
        JSONArray ldArray = new JSONArray();
        // Entries are split on any whitespace, and empty pieces and pieces starting with # are
        // dropped. So "a.local  #x b.local" yields ["a.local","b.local"].
        String[] localDomainArray = this.localDomains.split("\\s+");
        for (String ld : localDomainArray) {
            ld = ld.trim();
            if (StringUtils.isEmpty(ld) || ld.startsWith("#")) {
                continue;
            }
            ldArray.add(ld);
        }
        this.filterJson.put("ld", ldArray);
        this.filterJson.put("tb", SystemOptions.getInstance().getTbValue());
        this.filterJson.put("ad", this.adDomain);
        if (this.sendUserAgent) {
            this.filterJson.put("ua", true);
        }
        JSONArray bpArray = new JSONArray();
        // Same whitespace split as for localDomains, but here entries starting with # are kept.
        String[] bypassArray = this.bypassPatterns.split("\\s+");
        for (String bp : bypassArray) {
            if (StringUtils.isEmpty(bp)) {
                continue;
            }
            bpArray.add(bp);
        }
        this.bypassJson.put("bp", bpArray);
    }

    public void save() {
        this.rebuildJson();
    }

    public String describeWindows() {
        return this.getFilterJson();
    }

    public String describeAndroid() {
        return this.getBypassJson();
    }

    public synchronized String getFilterJson() {
        return this.filterJson.toString();
    }

    public synchronized String getBypassJson() {
        return this.bypassJson.toString();
    }

    /**
     * Builds a name of the form auto-switch-<token><date stamp>.<random string>.local, with both
     * random parts lowercased.
     */
    public static String generateLocalDomain() {
        return PREFIX + TokenGenerator.randomToken(4).toLowerCase() + DateUtil.dateStamp() + "." + TokenGenerator.randomString(5).toLowerCase() + ".local";
    }

}
