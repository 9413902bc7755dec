package app.dhcp;

/**
 * DHCP message types, the values of option 53 (RFC 2132, 9.6). DhcpServer switches on them and
 * DhcpLogData.type stores them.
 */
public final class DhcpMessageType {

    public static final int DHCP_DISCOVER = 1;
    public static final int DHCP_REQUEST = 3;
    public static final int DHCP_DECLINE = 4;
    public static final int DHCP_RELEASE = 7;
    public static final int DHCP_INFORM = 8;

    /**
     * The table is indexed by type value. Slot 0 is null because there is no type 0. OFFER, ACK
     * and NAK have names here though no constants.
     */
    private static final String[] NAMES = {
        null, "DHCPDISCOVER", "DHCPOFFER", "DHCPREQUEST", "DHCPDECLINE", "DHCPACK", "DHCPNAK", "DHCPRELEASE", "DHCPINFORM"
    };

    private DhcpMessageType() {
    }

    /**
     * For example 1 gives "DHCPDISCOVER". A type out of the table, or -1 when a packet carries no
     * option 53, gives "UNKNOWN(n)".
     */
    public static String nameOf(int type) {
        // Starting at 1 keeps the null slot 0 and negative values out. For example 9 gives
        // "UNKNOWN(9)".
        if (type >= DHCP_DISCOVER && type < NAMES.length) {
            return NAMES[type];
        }
        return "UNKNOWN(" + type + ")";
    }
}
