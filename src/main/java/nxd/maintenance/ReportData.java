/*
 * Public fields hold the report's values, and toQueryString turns them into one string. Each pair
 * goes through append in a fixed order, so the pairs always come out in the same sequence.
 */
package nxd.maintenance;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * One usage report, filled by ReportManager and sent as the query string of its GET.
 */
public class ReportData {
    public String uid = "";
    public String time = "";
    public String nodeName = "";
    public String version = "";
    public int hostCount = 0;
    public String status = "";
    public String message = "";
    public int type = 0;
    public String licenseInfo = "";
    public int dhcCount = 0;
    public boolean dhcpServer = false;

    public int reqSum = 0;
    public int reqCnt = 0;
    public int blockSum = 0;
    public int blockCnt = 0;
    public int domainCnt = 0;
    public int userCnt = 0;
    public int cltIpCnt = 0;

    /**
     * @param owner the report thread that fills it
     */
    public ReportData(ReportManager owner) {
    }

    /**
     * The fields as URL-encoded name=value pairs joined by '&amp;', named as the fields are.
     */
    public String toQueryString() {
        // With the defaults, the result begins "uid=&time=&nodeName=", and numbers and flags
        // appear as their text, such as "hostCount=0".
        StringBuilder sb = new StringBuilder();
        append(sb, "uid", uid);
        append(sb, "time", time);
        append(sb, "nodeName", nodeName);
        append(sb, "version", version);
        append(sb, "hostCount", hostCount);
        append(sb, "status", status);
        append(sb, "message", message);
        append(sb, "type", type);
        append(sb, "licenseInfo", licenseInfo);
        append(sb, "dhcCount", dhcCount);
        append(sb, "dhcpServer", dhcpServer);
        append(sb, "reqSum", reqSum);
        append(sb, "reqCnt", reqCnt);
        append(sb, "blockSum", blockSum);
        append(sb, "blockCnt", blockCnt);
        append(sb, "domainCnt", domainCnt);
        append(sb, "userCnt", userCnt);
        append(sb, "cltIpCnt", cltIpCnt);
        return sb.toString();
    }

    /**
     * A '&' goes in only once the builder holds text, so the first pair has none before it. A null
     * value is written as empty. Each value is URL-encoded as UTF-8, which turns a space into '+'
     * and '&' into "%26". For example, message "a b" gives "message=a+b".
     */
    private static void append(StringBuilder sb, String name, Object value) {
        if (sb.length() > 0) {
            sb.append('&');
        }
        sb.append(name).append('=').append(URLEncoder.encode(value == null ? "" : value.toString(), StandardCharsets.UTF_8));
    }
}
