package nxd.data;

import app.dns.handler.ReasonCatalog;

import org.xbill.DNS.Type;

/**
 * One row of the DNS request (or block) log of the traffic DB.
 */
public class RequestData {

    public String ctime = "";
    /** 1 when the query was blocked. */
    public int blockFlag = 0;
    /** A ReasonCatalog code. */
    public int reasonId = 0;
    public String domain = "";
    public String cltIp = "";
    public String user = "";
    public String policy = "";
    public String grp = "";
    public String category = "";
    public int cnt = 0;
    /** DNS query type (qtype). */
    public int type = 0;
    public String detail = "";

    /**
     * The query type as text, e.g. "A", "AAAA", "PTR".
     */
    public String getTypeCode() {
        // Types dnsjava does not know come back as "TYPE" followed by the number, so the text is
        // never empty.
        return Type.string(type);
    }

    /**
     * The text of the reason code; "" for none.
     */
    public String getReason() {
        // reasonId 0, the default, gives "".
        return ReasonCatalog.describe(reasonId);
    }
}
