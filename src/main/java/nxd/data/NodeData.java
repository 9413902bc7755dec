package nxd.data;

/**
 * One row of cluster_monitor: a node's last report time and counters.
 */
public class NodeData {

    public int id = 0;
    public String nodeIp = "";
    public String atime = "";
    /**
     * The four counts belong to the report made at atime.
     */
    public int reqCnt = 0;
    public int blockCnt = 0;
    public int userCnt = 0;
    public int cltIpCnt = 0;
}
