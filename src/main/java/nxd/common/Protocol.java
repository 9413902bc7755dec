package nxd.common;

/**
 * Tokens of the local admin protocol between NxAdmin (and the DAOs' SystemCommand) and
 * nxd.net.LocalListener: one request line "/A command [args]" per connection, one reply line.
 * A reply of several lines comes as one line with NEWLINE between them; the client expands it
 * with String.replaceAll, so NEWLINE holds no regex metacharacters.
 */
public class Protocol {

    /** Line break inside a one-line reply. */
    public static final String NEWLINE = "_NL_";

    /** Prefix of every admin request. */
    public static final String ADMIN = "/A";

    /** The reply of a request that succeeded. */
    public static final String OK = "/OK";

    /** Prefix of the reply of a request the listener can't serve. */
    public static final String ERR = "/ERR";

    /**
     * Only tokens live here: the private constructor keeps the class from being instantiated or
     * subclassed.
     */
    private Protocol() {
    }
}
