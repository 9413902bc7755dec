package nxd.data;

/**
 * One agent signal row of the traffic DB.
 */
public class SignalData {

    public String ctime = "";
    public String user = "";
    /**
     * Fields are kept as stored. Nothing here checks signal against the five names.
     */
    public String cltIp = "";
    /** "PING", "START", "STOP", "SWITCH" or "IPUPDATE". */
    public String signal = "";
}
