/*
 * Plain holder for one filtering policy's settings, with category sets kept as BitSets indexed by
 * category id. Other classes read the public fields directly. The only logic here decides whether
 * the given time falls in the bt window and whether safe mode is on.
 */
package nxd.policy;

import java.util.BitSet;

import dbutil.lib.StringUtils;

public class Policy {

    public int policyId = 0;
    public String policyName = null;
    public boolean filterEnabled = false;
    public boolean blockAll = false;
    public boolean blockUnclassified = false;
    public boolean logOnly = false;
    /**
     * Blocked category ids, one bit per id; empty at construction.
     */
    public BitSet blockCategories = null;
    public int quota = 0;
    public boolean quotaAll = false;
    /**
     * Quota category ids, with the same one-bit-per-id layout as blockCategories.
     */
    public BitSet quotaCategories = null;
    public int maxDomainLength = 0;
    public boolean blockCovertChannel = false;
    public boolean blockMailerWorm = false;
    public boolean blockDnsRebinding = false;
    public boolean blockCNameCloaking = false;
    public boolean aRecordOnly = false;
    public long bandwidthLimit = 0;
    public boolean adRemove = false;
    public boolean disableAppControl = false;
    public boolean disableProxy = false;
    public int safeMode = 0;
    public boolean safeModeAlert = false;
    /**
     * Result of the last updateBtWindow call; it stays false until that method runs.
     */
    public boolean inBtTimeWindow = false;
    public String btStartTime = null;
    public String btEndTime = null;

    public Policy() {
        this.blockCategories = new BitSet();
        this.quotaCategories = new BitSet();
    }

    /**
     * Uses four-digit time strings compared as text, as Group.updateFreeTimeState does. With start
     * 2300 and end 0200 the window wraps midnight: 2345 and 0100 are inside, while 0200 and 1200
     * are not. Missing or equal times set the flag to false.
     */
    public void updateBtWindow(String now) {
        if (StringUtils.isEmpty(this.btStartTime) || StringUtils.isEmpty(this.btEndTime)) {
            this.inBtTimeWindow = false;
            return;
        }
        if (this.btStartTime.equals(this.btEndTime)) {
            this.inBtTimeWindow = false;
            return;
        }
        if (this.btStartTime.compareTo(this.btEndTime) > 0) {
            if (now.compareTo(this.btStartTime) >= 0 && now.compareTo("2400") <= 0) {
                this.inBtTimeWindow = true;
                return;
            }
            if (now.compareTo("0000") >= 0 && now.compareTo(this.btEndTime) < 0) {
                this.inBtTimeWindow = true;
                return;
            }
        } else if (now.compareTo(this.btStartTime) >= 0 && now.compareTo(this.btEndTime) < 0) {
            this.inBtTimeWindow = true;
            return;
        }
        this.inBtTimeWindow = false;
    }

    /**
     * Any positive level counts as on; zero or a negative value counts as off.
     */
    public boolean isSafeMode() {
        return this.safeMode > 0;
    }

    /**
     * Safe search follows safe mode exactly.
     */
    public boolean isSafeSearch() {
        return this.isSafeMode();
    }

    @Override
    public String toString() {
        return "Policy{id=" + this.policyId
                + ", name=" + this.policyName
                + ", enableFilter=" + this.filterEnabled
                + ", blockAll=" + this.blockAll
                + ", blockUnclass=" + this.blockUnclassified
                + ", logOnly=" + this.logOnly
                + ", blockCategory=" + this.blockCategories
                + ", quota=" + this.quota
                + ", quotaAll=" + this.quotaAll
                + ", quotaCategory=" + this.quotaCategories
                + ", maxDomainLen=" + this.maxDomainLength
                + ", blockCovertChan=" + this.blockCovertChannel
                + ", blockMailerWorm=" + this.blockMailerWorm
                + ", blockDnsRebinding=" + this.blockDnsRebinding
                + ", aRecordOnly=" + this.aRecordOnly
                + ", blockCNameCloaking=" + this.blockCNameCloaking
                + ", bwdtLimit=" + this.bandwidthLimit
                + ", adRemove=" + this.adRemove
                + ", disableApplicationControl=" + this.disableAppControl
                + ", disableProxy=" + this.disableProxy
                + ", safeMode=" + this.safeMode
                + ", btStime=" + this.btStartTime
                + ", btEtime=" + this.btEndTime + '}';
    }

}
