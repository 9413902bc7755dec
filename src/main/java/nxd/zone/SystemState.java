package nxd.zone;

import java.util.BitSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.xbill.DNS.Type;

/**
 * The runtime copy of the DNS setup (the dns_setup row, filled by ConfigLoader.loadDnsSetup after
 * reset()) and the global screen-time categories. save() keeps a snapshot, and isChanged() tells
 * whether the values filled since then differ from it, so the request handlers restart only when
 * a DNS setting really changed.
 */
public class SystemState {

    /**
     * Made lazily under the lock of getInstance.
     */
    private static SystemState instance = null;

    // dns_setup: upstream servers ("ip" or "ip:port") and cache
    public String[] upstreamDns = null;
    public int upstreamTimeout = 0;
    public int respCacheSize = 0;
    public boolean minimalResponses = false;
    public boolean usePersistentCache = false;
    public boolean useNegativeCache = false;
    public int minCacheTtl = 0;
    public int blockCacheTtl = 0;

    // dns_setup: local DNS server for the local domains
    public String localDns = "";
    public String localDomain = "";
    public int localTimeout = 0;
    public boolean useLocalDns = false;

    // dns_setup: dynamic DNS
    public String dynamicDnsDomain = "";
    public int dynamicDnsTtl = 0;
    public boolean enableDynamicDns = false;

    // dns_setup: DNS over HTTPS upstream
    public int httpsDnsType = 0;
    public String httpsDnsUrl = "";
    public int httpsDnsTimeout = 0;
    public boolean failsafeWithUdp53 = false;
    public boolean useHttpsDns = false;

    // dns_setup: dropping
    public boolean dropAttackRequestByDomain = false;
    public boolean dropAttackRequestByIp = false;
    public boolean dropHostnameWithoutDomain = false;
    public boolean dropPtrForPrivateIp = false;
    public boolean allowPtrForServerIp = false;

    // dns_setup: request types, as stored and as type codes
    public String allowedRequestType = "";
    public String blockedRequestType = "";
    public Set<Integer> allowedRequestTypes = null;
    public Set<Integer> blockedRequestTypes = null;

    /** Local domains excluded from the local domains sent to the agents ("lx:"); nothing loads it. */
    public String localExcludes = "";

    /** Global screen-time categories; nothing loads it yet, so it stays empty. */
    public BitSet quotaCategories = new BitSet();

    /**
     * Null until the first save(), which isChanged reads as "no change".
     */
    private String saved = null;

    private SystemState() {
        // reset() here makes the request-type sets non-null from the start.
        reset();
    }

    public static synchronized SystemState getInstance() {
        if (instance == null) {
            instance = new SystemState();
        }
        return instance;
    }

    /**
     * Sets every dns_setup value back to its default, before the row is read again.
     */
    public void reset() {
        // Three empty slots, not null, so callers can index the servers before the row is read.
        upstreamDns = new String[] {"", "", ""};
        upstreamTimeout = 0;
        respCacheSize = 0;
        minimalResponses = false;
        usePersistentCache = false;
        useNegativeCache = false;
        minCacheTtl = 0;
        blockCacheTtl = 0;
        localDns = "";
        localDomain = "";
        localTimeout = 0;
        useLocalDns = false;
        dynamicDnsDomain = "";
        dynamicDnsTtl = 0;
        enableDynamicDns = false;
        httpsDnsType = 0;
        httpsDnsUrl = "";
        httpsDnsTimeout = 0;
        failsafeWithUdp53 = false;
        useHttpsDns = false;
        dropAttackRequestByDomain = false;
        dropAttackRequestByIp = false;
        dropHostnameWithoutDomain = false;
        dropPtrForPrivateIp = false;
        allowPtrForServerIp = false;
        // Gives empty sets, not null.
        setRequestTypes("", "");
    }

    /**
     * Type lists as the setup stores them: names or numbers separated by commas or spaces, e.g.
     * "A,AAAA,MX" or "65"; unknown names are skipped.
     */
    public void setRequestTypes(String allowed, String blocked) {
        // trimToEmpty turns null into "", so toTypes always gets a string.
        allowedRequestType = StringUtils.trimToEmpty(allowed);
        blockedRequestType = StringUtils.trimToEmpty(blocked);
        allowedRequestTypes = toTypes(allowedRequestType);
        blockedRequestTypes = toTypes(blockedRequestType);
    }

    private static Set<Integer> toTypes(String list) {
        Set<Integer> types = new LinkedHashSet<>();
        // Entries may be separated by commas, spaces, tabs or semicolons.
        for (String s : StringUtils.split(list, ", \t;")) {
            // The second argument lets numbers such as "65" through as well as names. Unknown
            // names give -1 and are skipped.
            int type = Type.value(s.trim(), true);
            if (type >= 0) {
                // LinkedHashSet keeps the listed order and drops repeats: "A,A,MX" gives two
                // types, A then MX.
                types.add(type);
            }
        }
        return types;
    }

    /** A local DNS server is set to take the local (private) names. */
    public boolean isPrivateResolverEnabled() {
        // A blank server counts as off even when useLocalDns is on.
        return useLocalDns && StringUtils.isNotBlank(localDns);
    }

    /**
     * Whether the values differ from the last save(). False before the first save(), so the
     * first load does not restart the request handlers.
     */
    public boolean isChanged() {
        // Compares text snapshots, so every field left in the snapshot counts as a DNS setting.
        return saved != null && !saved.equals(snapshot());
    }

    public void save() {
        saved = snapshot();
    }

    /** The dns_setup values as text. */
    private String snapshot() {
        // saved must be left out, or every snapshot after a save would hold the previous one and
        // never match. localExcludes and quotaCategories are left out so they cannot restart the
        // handlers. Array elements are printed, so a changed upstream server shows.
        return ReflectionToStringBuilder.toStringExclude(this, "saved", "localExcludes", "quotaCategories");
    }

    @Override
    public String toString() {
        // Unlike the snapshot, this shows every field, including the two the snapshot leaves out.
        return ReflectionToStringBuilder.toStringExclude(this, "saved");
    }
}
