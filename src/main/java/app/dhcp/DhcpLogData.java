/*
 * Carries one DHCP request as a log record: the message type, client MAC, source IP, hostname, the
 * IP handed out and a repeat count. equals and hashCode use only the type, MAC, source IP and
 * hostname. Records that differ only in lease IP, count or ctime therefore count as the same key
 * in hash-based collections.
 */
package app.dhcp;

import java.util.Objects;

import dbutil.lib.StringUtils;

public class DhcpLogData
{
    public String ctime = "";           // when the record was stored (read back from table dhcp)
    public int type = 0;                // DHCPDISCOVER or DHCPREQUEST
    public String mac = "";
    public String srcIp = "";
    public String hostname = "";
    public String leaseIp = "";
    /**
     * Not part of equals or hashCode; the no-argument constructor leaves it at 0.
     */
    public int count = 0;

    /**
     * An empty record, filled field by field when read back from table dhcp.
     */
    public DhcpLogData()
    {
    }

    /**
     * Each string goes through StringUtils.truncate with a limit of 64, and count starts at 1.
     */
    public DhcpLogData(int type, String mac, String srcIp, String hostname, String leaseIp)
    {
        this.type = type;
        this.mac = StringUtils.truncate(mac, 64);
        this.srcIp = StringUtils.truncate(srcIp,64);
        this.hostname = StringUtils.truncate(hostname, 64);
        this.leaseIp = StringUtils.truncate(leaseIp,64);
        this.count = 1;
    }


    @Override
    public boolean equals(Object o)
    {
        if(this == o) {
            return true;
        }

        if(o == null || getClass() != o.getClass() ) {
            return false;
        }

        DhcpLogData that = (DhcpLogData) o;
        return type == that.type &&
            Objects.equals(mac, that.mac) &&
            Objects.equals(srcIp, that.srcIp) &&
            Objects.equals(hostname,that.hostname);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(type, mac, srcIp, hostname);
    }


    @Override
    public String toString()
    {
        return "DhcpLogData{" +
            "type=" + type +
            ", mac=" + mac +
            ", srcIp=" + srcIp +
            ", hostname=" + hostname +
            ", leaseIp=" + leaseIp +
            ", cnt=" + count +
            '}';
    }


}
