package nxd.data;

/**
 * One row of dhcp_ip_pool: a lease (times in epoch seconds).
 */
public class DhcpLeasedIpData {

    public int id = 0;
    public String ip = "";
    public long ipNumeric = 0;
    public String mac = "";
    public int leaseTimestamp = 0;
    public int expireTimestamp = 0;
    public String hostname = "";
}
