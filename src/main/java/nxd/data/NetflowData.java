package nxd.data;

/**
 * One NetFlow row of the traffic DB, or one user's total when summed per user.
 */
public class NetflowData {

    public String ctime = "";
    public String user = "";
    public String cltIp = "";
    /** Dotted form. */
    public String srcIp = "";
    /** Dotted form. */
    public String dstIp = "";
    public int srcPort = 0;
    public int dstPort = 0;
    /** Bytes. */
    public long size = 0;
    /** 6 TCP, 17 UDP. */
    public int protocol = 0;
}
