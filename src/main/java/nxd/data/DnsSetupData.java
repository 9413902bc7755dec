/*
 * Carries the DNS settings as public fields that start at zero, false or ""; sanitize() trims each
 * of the nine String fields and turns null into "", leaving numbers and booleans untouched.
 */
package nxd.data;

import org.apache.commons.lang3.StringUtils;

/**
 * The dns_setup row, plus the live cache sizes the DNS service reports (not stored).
 */
public class DnsSetupData {

    /**
     * Up to three upstream servers; one left blank ends as "" after sanitize().
     */
    public String upstreamDns1 = "";
    public String upstreamDns2 = "";
    public String upstreamDns3 = "";
    public int upstreamTimeout = 0;
    public boolean upstreamLoadBalance = false;
    public int respCacheSize = 0;
    public boolean usePersistentCache = false;
    public boolean useNegativeCache = false;
    public boolean minimalResponses = false;
    public int minCacheTtl = 0;
    public int blockCacheTtl = 0;

    public String localDns = "";
    public String localDomain = "";
    public int localTimeout = 0;
    public boolean localLoadBalance = false;
    public boolean useLocalDns = false;

    public String dynamicDnsDomain = "";
    public int dynamicDnsTtl = 0;
    public boolean enableDynamicDns = false;

    public boolean dropAttackRequestByDomain = false;
    public boolean dropAttackRequestByIp = false;
    public boolean dropHostnameWithoutDomain = false;
    public boolean dropPtrForPrivateIp = false;
    public boolean allowPtrForServerIp = false;

    public int httpsDnsType = 0;
    public int httpsDnsTimeout = 0;
    public String httpsDnsUrl = "";
    public boolean failsafeWithUdp53 = false;
    public boolean useHttpsDns = false;

    /**
     * sanitize() trims these only at the ends, so spaces inside stay as posted, unlike
     * DhcpSetupData, which also strips spaces around commas.
     */
    public String allowedRequestType = "";
    public String blockedRequestType = "";

    /**
     * These start at 0 and have no dns_setup column, so they hold values only after the service's
     * counts are copied in.
     */
    public int inMemoryCacheSize = 0;
    public int persistentCacheSize = 0;
    public int negativeCacheSize = 0;

    public void sanitize() {
        upstreamDns1 = StringUtils.trimToEmpty(upstreamDns1);
        upstreamDns2 = StringUtils.trimToEmpty(upstreamDns2);
        upstreamDns3 = StringUtils.trimToEmpty(upstreamDns3);
        localDns = StringUtils.trimToEmpty(localDns);
        localDomain = StringUtils.trimToEmpty(localDomain);
        dynamicDnsDomain = StringUtils.trimToEmpty(dynamicDnsDomain);
        // httpsDnsUrl is only trimmed here; sanitize() does not check its form.
        httpsDnsUrl = StringUtils.trimToEmpty(httpsDnsUrl);
        allowedRequestType = StringUtils.trimToEmpty(allowedRequestType);
        blockedRequestType = StringUtils.trimToEmpty(blockedRequestType);
    }
}
