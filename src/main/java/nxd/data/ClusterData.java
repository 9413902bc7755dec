package nxd.data;

import org.apache.commons.lang3.StringUtils;

/**
 * The cluster settings kept in the cluster config file. clusterMode: 1 master, 2 slave, other
 * values neither.
 */
public class ClusterData {

    public int clusterMode = 0;
    public String masterIp = "";
    public String slaveIp = "";

    /**
     * Null becomes "", so the addresses can be compared without a null check.
     */
    public void sanitize() {
        masterIp = StringUtils.trimToEmpty(masterIp);
        slaveIp = StringUtils.trimToEmpty(slaveIp);
    }
}
