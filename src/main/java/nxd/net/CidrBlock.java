package nxd.net;

import dbutil.lib.InputValidator;

/** An IPv4 block written "a.b.c.d/n"; parse() splits it, validate() checks it. Both throw on bad input. */
public class CidrBlock {
    private final String cidr;
    private String address;
    private int prefix;

    public CidrBlock(String cidr) {
        this.cidr = cidr;
    }

    public void parse() {
        // The -1 limit keeps empty parts. "a.b.c.d/" fails in parseInt and "x/y/z" fails the
        // length check; parseInt's NumberFormatException is an IllegalArgumentException too.
        String[] parts = cidr.trim().split("/", -1);
        if (parts.length != 2) {
            throw new IllegalArgumentException("Not a CIDR block: " + cidr);
        }
        address = parts[0];
        prefix = Integer.parseInt(parts[1]);
    }

    /**
     * Call only after parse(). Before it, address is null and prefix 0.
     */
    public void validate() {
        if (!InputValidator.isValidIp(address) || prefix < 0 || prefix > 32) {
            throw new IllegalArgumentException("Not a valid CIDR block: " + cidr);
        }
    }
}
