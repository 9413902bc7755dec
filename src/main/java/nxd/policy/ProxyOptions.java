/*
 * Keeps the proxy settings and renders them as an option string. rebuildOptions, reached through
 * save, stores the string. getOptions returns it per policy with the policy's fd URL from
 * SystemOptions added, or returns -dp while the proxy is disabled.
 */
package nxd.policy;

import java.util.ArrayList;

import nxd.core.SystemOptions;
import dbutil.lib.StringUtils;

public class ProxyOptions {

    private static ProxyOptions instance = null;

    private SystemOptions systemOptions = null;

    public boolean enabled = false;
    public boolean bypassInternal = false;
    public boolean bypassOutbound = false;
    public String extraOptions = "";
    public String proxyBackup = "";
    public int connectionLimit = 0;

    private String options = "";

    private ProxyOptions() {
        this.systemOptions = SystemOptions.getInstance();
    }

    public static ProxyOptions getInstance() {
        if (instance == null) {
            instance = new ProxyOptions();
        }
        return instance;
    }

    public String getDefaultOptions() {
        return "-dp";
    }

    /**
     * With enabled and bypassInternal set, connectionLimit 50 and proxyBackup "b", this stores
     * "-ep -bi ct:50 pb:b". The result is cut to at most 5000 characters.
     */
    public synchronized void rebuildOptions() {
        if (!this.enabled) {
            this.options = this.getDefaultOptions();
            return;
        }
        ArrayList<String> tmpList = new ArrayList<>();
        if (this.enabled) {
            tmpList.add("-ep");
        }
        if (this.bypassInternal) {
            tmpList.add("-bi");
        }
        if (this.bypassOutbound) {
            tmpList.add("-bo");
        }
        if (this.connectionLimit > 0) {
            tmpList.add("ct:" + this.connectionLimit);
        }
        if (StringUtils.isNotEmpty(this.proxyBackup)) {
            tmpList.add("pb:" + this.proxyBackup);
        }
        this.options = StringUtils.truncate(StringUtils.join(tmpList, " "), 5000);
    }

    public void save() {
        this.rebuildOptions();
    }

    public String describe(int policyId) {
        return this.getOptions(policyId);
    }

    /**
     * Checks enabled at call time, so a disabled proxy returns -dp even before rebuildOptions
     * runs.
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
