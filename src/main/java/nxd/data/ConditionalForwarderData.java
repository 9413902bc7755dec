package nxd.data;

import org.apache.commons.lang3.StringUtils;

/**
 * One row of conditional_forwarder: queries for domain go to the DNS server at ip.
 */
public class ConditionalForwarderData {

    public int id = 0;
    public String domain = "";
    public String ip = "";

    /**
     * Only the surrounding spaces go; the form of domain and ip isn't checked here.
     */
    public void sanitize() {
        domain = StringUtils.trimToEmpty(domain);
        ip = StringUtils.trimToEmpty(ip);
    }
}
