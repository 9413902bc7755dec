/*
 * Keeps the keyword-filter settings and renders them as a space-separated option string.
 * rebuildOptions stores the string, and getOptions returns it per policy with that policy's fd URL
 * from SystemOptions added. Callers set enabled, categoryThreshold and the rules, then call save.
 */
package nxd.policy;

import java.util.ArrayList;

import admin.AppConfig;
import nxd.core.SystemOptions;
import dbutil.lib.StringUtils;

public class FilterOptions {

    private static FilterOptions instance = null;

    private AppConfig config = null;
    private SystemOptions systemOptions = null;

    public boolean enabled = false;
    public int categoryThreshold = 0;
    private String rules = "";

    private String options = "";

    private FilterOptions() {
        this.config = AppConfig.getInstance();
        this.systemOptions = SystemOptions.getInstance();
    }

    public static FilterOptions getInstance() {
        if (instance == null) {
            instance = new FilterOptions();
        }
        return instance;
    }

    /**
     * Keeps one keyword per line: each line is trimmed and lowercased, and lines starting with #
     * or under two characters are dropped. So "Casino\n#x\na\nPoker" becomes "casino poker".
     */
    public synchronized void setRules(String rules) {
        String[] strings = rules.split("\\n");
        StringBuilder sb = new StringBuilder();
        for (String s : strings) {
            s = s.trim().toLowerCase();
            if (s.startsWith("#") || s.length() < 2) {
                continue;
            }
            sb.append(s).append(" ");
        }
        this.rules = sb.toString().trim();
    }

    public void setBlockedKeyword(String rules) {
        this.setRules(rules);
    }

    public String getDefaultOptions() {
        return "-df";
    }

    /**
     * With enabled and config.filterAvailable both true, threshold 3 and rules "casino poker",
     * this stores "-ef ct:3 bk:casino;poker"; otherwise it stores "-df".
     */
    public synchronized void rebuildOptions() {
        if (!this.enabled || !this.config.filterAvailable) {
            this.options = this.getDefaultOptions();
            return;
        }
        ArrayList<String> tmpList = new ArrayList<>();
        if (this.enabled) {
            tmpList.add("-ef");
        }
        if (this.categoryThreshold > 0) {
            tmpList.add("ct:" + this.categoryThreshold);
        }
        // The stored rules are overwritten with the ;-joined form, so a later rebuild finds no
        // whitespace left to replace.
        this.rules = this.rules.replaceAll("\\s+", "\\;");
        tmpList.add("bk:" + this.rules);
        this.options = StringUtils.join(tmpList, " ").trim();
    }

    public void save() {
        this.rebuildOptions();
    }

    public String describe(int policyId) {
        return this.getOptions(policyId);
    }

    /**
     * Checks enabled at call time, so a disabled filter returns -df even before rebuildOptions
     * runs. Otherwise " fd:<url>" is appended when SystemOptions has a value for the policy.
     */
    public synchronized String getOptions(int policyId) {
        if (!this.enabled) {
            return this.getDefaultOptions();
        }
        String fdUrl = this.systemOptions.getFdValue(policyId);
        StringBuilder sb = new StringBuilder();
        sb.append(this.options);
        if (!StringUtils.isEmpty(fdUrl)) {
            sb.append(" fd:").append(fdUrl);
        }
        return sb.toString();
    }

}
