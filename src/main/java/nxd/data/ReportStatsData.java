package nxd.data;

/**
 * Request and block totals of a report period (request_count_1d, or summed from log and block).
 */
public class ReportStatsData {

    /**
     * Plain int totals, so the sums of a period must stay within the int range.
     */
    public int reqSum = 0;
    public int reqCnt = 0;
    public int blockSum = 0;
    public int blockCnt = 0;
    public int domainCnt = 0;
    public int userCnt = 0;
    public int cltIpCnt = 0;
}
