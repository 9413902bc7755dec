/*
 * Holds a JSON snapshot of the quota categories in SystemState. refresh rebuilds it and
 * getJsonString returns the last snapshot, both under the same lock.
 */
package nxd.policy;

import admin.AppConfig;
import nxd.zone.SystemState;
import dbutil.lib.StringUtils;

import org.json.simple.JSONObject;

public class QuotaStatus {

    private static QuotaStatus instance = null;

    AppConfig config = null;

    private JSONObject json = null;

    private QuotaStatus() {
        this.config = AppConfig.getInstance();
        this.json = new JSONObject();
    }

    public static QuotaStatus getInstance() {
        if (instance == null) {
            instance = new QuotaStatus();
        }
        return instance;
    }

    @SuppressWarnings("unchecked")
    public synchronized void refresh() {
        this.json.clear();
        // BitSet.get(0, 270) copies bits 0 through 269, so category ids 270 and above are left out
        // of bq.
        this.json.put("bq", StringUtils.bitsToString(SystemState.getInstance().quotaCategories.get(0, 270)));
    }

    public synchronized String getJsonString() {
        return this.json.toString();
    }

}
