/*
 * Represents one lease: an address, MAC, hostname and lease and expiry times from DateUtil.now().
 * refreshLease sets expiry to the lease time plus DhcpSetup.leaseSeconds plus the grace period.
 * release moves expiry a year back so isExpired turns true.
 */
package app.dhcp;

import dbutil.lib.DateUtil;
import dbutil.lib.StringUtils;

public class LeasedIp {

    public String ip = "";
    public String mac = "";
    public int leaseTimestamp = 0;
    public String hostname = "";
    public int expireTimestamp = 0;

    private final DhcpSetup dhcpSetup = DhcpSetup.getInstance();

    /**
     * The MAC is stored in upper case, and the lease starts immediately, so a new object is
     * already unexpired.
     */
    public LeasedIp(String ip, String mac) {
        this.ip = ip;
        this.mac = mac.toUpperCase();
        refreshLease();
    }

    public final void refreshLease() {
        leaseTimestamp = DateUtil.now();
        expireTimestamp = leaseTimestamp + dhcpSetup.leaseSeconds + DhcpSetup.EXPIRE_GRACE_SECONDS;
    }

    /**
     * A blank or whitespace-only hostname keeps the previous value rather than clearing it.
     */
    public void setHostname(String hostname) {
        String slimValue = hostname.trim();
        if (StringUtils.isNotEmpty(slimValue)) {
            this.hostname = slimValue;
        }
    }

    /**
     * Used when loading table rows so the stored times replace the fresh ones set by the
     * constructor.
     */
    public void setTimestamps(int leaseTimestamp, int expireTimestamp) {
        this.leaseTimestamp = leaseTimestamp;
        this.expireTimestamp = expireTimestamp;
    }

    public boolean isExpired() {
        return expireTimestamp < DateUtil.now();
    }

    /**
     * Example: an expiry of T becomes T − 31536000, which is far enough in the past that isExpired
     * is true.
     */
    public void release() {
        // Make it expired by one year.
        expireTimestamp -= 31536000;
    }

    public void copyFrom(LeasedIp other) {
        if (other == null) {
            return;
        }

        this.ip = other.ip;
        this.mac = other.mac;
        this.hostname = other.hostname;
        this.leaseTimestamp = other.leaseTimestamp;
        this.expireTimestamp = other.expireTimestamp;
    }

    @Override
    public String toString() {
        return "LeasedIp{" +
                "ip=" + ip +
                ", mac=" + mac +
                ", hostname=" + hostname +
                ", leaseTimestamp=" + leaseTimestamp +
                ", leaseTimestampStr=" + DateUtil.format("yyyyMMddHHmmss", DateUtil.toDate(leaseTimestamp)) +
                ", expireTimestamp=" + expireTimestamp +
                ", expireTimestampStr=" + DateUtil.format("yyyyMMddHHmmss", DateUtil.toDate(expireTimestamp)) +
                '}';
    }

}
