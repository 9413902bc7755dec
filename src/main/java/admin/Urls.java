package admin;

/**
 * The vendor's web services, under the base URL of the vendor_url setting (this machine unless
 * set otherwise).
 */
public class Urls {

    /**
     * vendor_url is read once, when the class loads, so a later change of the setting does not
     * reach these URLs until restart.
     */
    private static final String BASE = AppConfig.getInstance().vendorUrl;

    /** Licence check: ?a=&lt;serial&gt;&amp;b=&lt;systemId&gt;&amp;c=&lt;uid&gt;; "/BLOCK" or a time in seconds. */
    public static String CHECK_URL = BASE + "/check";
    /** Blocked licences: ?serial=&amp;systemId=&amp;uid=; "/BLOCK" when blocked. */
    public static String BLOCK_URL = BASE + "/block";
    /** Recategorisation upload. */
    public static String recatUrl = BASE + "/recat";
    /** Usage report and its mirror; "/OK" when taken. */
    public static String reportUrl = BASE + "/report";
    public static String reportMirrorUrl = BASE + "/report-mirror";
    /** Category domain list ("domain,categoryId" lines) and its info line ("yyyyMMddHHmm,count"). */
    public static String jahaslistUrl = BASE + "/jahaslist.txt";
    public static String jahaslistInfoUrl = BASE + "/jahaslist-info.txt";
    /** Newest released version: one line, such as "4.7.3.3". */
    public static String versionUrl = BASE + "/version.txt";
    /** DNS over HTTPS server the licence checker asks for the vendor's check name. */
    public static String dohUrl = BASE + "/dns-query";
}
