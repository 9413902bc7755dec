package dbutil.lib;

import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.Address;

/**
 * Static checks of form input (IP, domain, MAC, e-mail), IPv4 arithmetic and the few network
 * probes the server makes (HTTP GET, port in use, TCP connect, local address).
 */
public class InputValidator {

    private static final Logger log = LoggerFactory.getLogger(InputValidator.class);

    /**
     * The lookahead caps the whole name at 253 characters, plus an optional final dot. Each label
     * is 1 to 63 characters, starts and ends with a letter or digit, and underscores are rejected.
     */
    private static final Pattern DOMAIN = Pattern.compile(
            "(?=.{1,253}\\.?$)([A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)(\\.[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*\\.?");

    /**
     * Colons only, exactly six pairs. The hyphen form 00-11-22-... doesn't match.
     */
    private static final Pattern MAC = Pattern.compile("[0-9A-Fa-f]{2}(:[0-9A-Fa-f]{2}){5}");

    /**
     * Dots are allowed anywhere in the user part, including at the ends and twice in a row.
     */
    private static final Pattern EMAIL_USER = Pattern.compile("[A-Za-z0-9!#$%&'*+/=?^_`{|}~.-]+");

    private static final String PTR_SUFFIX = ".in-addr.arpa";

    private InputValidator() {
    }

    // IPv4 and IPv6 addresses.

    /** True for a dotted-quad IPv4 address. */
    public static boolean isValidIp(String ip) {
        return ip != null && Address.isDottedQuad(ip);
    }

    public static boolean isIp(String ip) {
        return isValidIp(ip);
    }

    public static boolean isIpAddress(String ip) {
        return isValidIp(ip);
    }

    public static boolean isValidIpv6(String ip) {
        // toByteArray returns null when the text isn't an address of that family.
        return ip != null && Address.toByteArray(ip, Address.IPv6) != null;
    }

    /** True for the private ranges 10/8, 172.16/12 and 192.168/16, and for loopback 127/8. */
    public static boolean isPrivateIp(String ip) {
        // toByteArray returns null when the text isn't an IPv4 address.
        byte[] b = ip == null ? null : Address.toByteArray(ip, Address.IPv4);
        if (b == null) {
            return false;
        }
        int firstOctet = b[0] & 0xff;
        int secondOctet = b[1] & 0xff;
        return firstOctet == 10 || firstOctet == 127 || (firstOctet == 172 && secondOctet >= 16 && secondOctet <= 31)
                || (firstOctet == 192 && secondOctet == 168);
    }

    /** True when the name is the PTR name (d.c.b.a.in-addr.arpa, dot at the end or not) of a private IPv4 address. */
    public static boolean isPrivatePtr(String domain) {
        String ip = ptrToIp(domain);
        return ip != null && isPrivateIp(ip);
    }

    /** The IPv4 address a.b.c.d of the PTR name d.c.b.a.in-addr.arpa (dot at the end or not), or null. */
    public static String ptrToIp(String domain) {
        if (domain == null) {
            return null;
        }
        // Lower-cased so that ".IN-ADDR.ARPA" also matches the suffix.
        String name = domain.toLowerCase();
        if (name.endsWith(".")) {
            name = name.substring(0, name.length() - 1);
        }
        if (!name.endsWith(PTR_SUFFIX)) {
            return null;
        }
        String[] octets = name.substring(0, name.length() - PTR_SUFFIX.length()).split("\\.");
        if (octets.length != 4) {
            return null;
        }
        // The octets are reversed: 4.3.168.192.in-addr.arpa gives 192.168.3.4. They aren't checked
        // as numbers here; isPrivatePtr relies on isPrivateIp to reject non-numeric ones.
        return octets[3] + "." + octets[2] + "." + octets[1] + "." + octets[0];
    }

    // IPv4 arithmetic.

    /** The address as an unsigned 32-bit number; 0 for anything that isn't a dotted-quad IPv4 address. */
    public static long ipToLong(String ip) {
        byte[] b = ip == null ? null : Address.toByteArray(ip, Address.IPv4);
        return b == null ? 0 : toLong(b);
    }

    private static long toLong(byte[] b) {
        long n = 0;
        for (byte x : b) {
            n = (n << 8) | (x & 0xff);
        }
        return n;
    }

    public static String longToIp(long n) {
        return ((n >> 24) & 0xff) + "." + ((n >> 16) & 0xff) + "." + ((n >> 8) & 0xff) + "." + (n & 0xff);
    }

    /** True when both addresses lie in the same subnet under the mask. */
    public static boolean isSameSubnet(String ip1, String ip2, String mask) throws UnknownHostException {
        long a = toLong(Address.getByAddress(ip1, Address.IPv4).getAddress());
        long b = toLong(Address.getByAddress(ip2, Address.IPv4).getAddress());
        long m = toLong(Address.getByAddress(mask, Address.IPv4).getAddress());
        return (a & m) == (b & m);
    }

    // Names.

    /** Host name syntax: letters, digits and hyphens in labels of up to 63 characters; one label is enough. */
    public static boolean isValidDomain(String domain) {
        return domain != null && DOMAIN.matcher(domain).matches();
    }

    public static boolean isDomain(String domain) {
        return isValidDomain(domain);
    }

    /** A domain, optionally written with a leading "*.". */
    public static boolean isValidWhitelistDomain(String domain) {
        // For example, "*.example.com" checks "example.com". A bare "*" or "*example.com" fails.
        return domain != null && isValidDomain(domain.startsWith("*.") ? domain.substring(2) : domain);
    }

    /** xx:xx:xx:xx:xx:xx in hex. */
    public static boolean isValidMac(String mac) {
        return mac != null && MAC.matcher(mac).matches();
    }

    public static boolean isMac(String mac) {
        return isValidMac(mac);
    }

    public static boolean isEmail(String email) {
        if (email == null) {
            return false;
        }
        // at <= 0 rejects both a missing "@" and an empty user part.
        int at = email.lastIndexOf('@');
        if (at <= 0) {
            return false;
        }
        String domain = email.substring(at + 1);
        // The "." test demands at least two labels after the "@", although isValidDomain alone
        // accepts one.
        return EMAIL_USER.matcher(email.substring(0, at)).matches() && domain.contains(".") && isValidDomain(domain);
    }

    // Network probes.

    /** HTTP(S) GET; the body on a 2xx answer, otherwise (or on any failure) null. */
    public static String fetchUrl(String url, int timeoutSec) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // A timeoutSec of 0 means no timeout for HttpURLConnection.
            conn.setConnectTimeout(timeoutSec * 1000);
            conn.setReadTimeout(timeoutSec * 1000);
            int code = conn.getResponseCode();
            // Checked before reading, because getInputStream throws on an error status.
            if (code < 200 || code >= 300) {
                log.debug("InputValidator.fetchUrl, HTTP {} from {}.", code, url);
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            log.debug("InputValidator.fetchUrl, {}: {}", url, e.toString());
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public static String httpGet(String url, int timeoutSec) {
        return fetchUrl(url, timeoutSec);
    }

    /** True when the TCP port can't be bound on all local addresses. */
    public static boolean isPortInUse(int port) {
        // The port is bound on the wildcard address. Any failure counts as in use, including a
        // denied low port or a port outside 0 to 65535. Port 0 always gives false.
        try (ServerSocket socket = new ServerSocket(port)) {
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    /** True when the UDP port can't be bound on all local addresses. */
    public static boolean isUdpPortInUse(int port) {
        try (DatagramSocket socket = new DatagramSocket(port)) {
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    /** True when a TCP connection to ip:port opens within timeoutMs milliseconds. */
    public static boolean canConnect(String ip, int port, int timeoutMs) {
        try (Socket socket = new Socket()) {
            // InetSocketAddress resolves a host name before connect, and that lookup isn't covered
            // by timeoutMs. A name that doesn't resolve gives false. A timeoutMs of 0 waits
            // without limit.
            socket.connect(new InetSocketAddress(ip, port), timeoutMs);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** canConnect with the timeout in seconds. */
    public static boolean isTcpReachable(String host, int port, int timeoutSec) {
        return canConnect(host, port, timeoutSec * 1000);
    }

    /**
     * The first IPv4 address (not loopback, not link-local) of the up, non-loopback, non-virtual
     * network interface with the lowest index; 127.0.0.1 when there is none.
     */
    public static String getLocalIp() {
        try {
            List<NetworkInterface> nics = Collections.list(NetworkInterface.getNetworkInterfaces());
            // getNetworkInterfaces has no fixed order; sorting by index makes the choice the same
            // on every call.
            nics.sort(Comparator.comparingInt(NetworkInterface::getIndex));
            for (NetworkInterface nic : nics) {
                // Point-to-point links (tunnels) are skipped as well.
                if (!nic.isUp() || nic.isLoopback() || nic.isVirtual() || nic.isPointToPoint()) {
                    continue;
                }
                for (InetAddress addr : Collections.list(nic.getInetAddresses())) {
                    // Link-local excludes 169.254/16 addresses assigned when no DHCP answer came.
                    if (addr instanceof Inet4Address && !addr.isLoopbackAddress() && !addr.isLinkLocalAddress()) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            log.error("InputValidator.getLocalIp, {}", e.toString());
        }
        // Also the result after an exception while listing interfaces.
        return "127.0.0.1";
    }

    public static String detectLocalIp() {
        return getLocalIp();
    }

    /**
     * Applies the network option string (config.netOption) to the JVM: "key=value" pairs separated
     * by commas, each set as a system property (e.g. "java.net.preferIPv4Stack=true").
     */
    public static void applyNetOption(String option) {
        // Pairs with no "=" or an empty key are skipped. The value is everything after the first
        // "=", so it may contain "=" but never ",".
        for (String pair : option.split(",")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String key = pair.substring(0, eq).trim();
            String value = pair.substring(eq + 1).trim();
            // Networking properties such as java.net.preferIPv4Stack are read when networking
            // first initialises, so this must run before any socket is opened.
            System.setProperty(key, value);
            log.info("InputValidator.applyNetOption, {} = {}.", key, value);
        }
    }
}
