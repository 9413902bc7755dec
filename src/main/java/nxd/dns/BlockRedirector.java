package nxd.dns;

import dbutil.lib.InputValidator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The address blocked, login and logout queries are answered with: the web server of the block,
 * login and welcome pages (config.block_redi_ip). When the setting is not an IPv4 address the
 * first address of this machine is used, as Main does when it seeds the setting.
 */
public class BlockRedirector {

    private static BlockRedirector instance = null;

    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Volatile, so request threads see an address set by the configuration thread without locking.
     */
    private volatile String redirectIp = null;

    private BlockRedirector() {
    }

    public static synchronized BlockRedirector getInstance() {
        if (instance == null) {
            instance = new BlockRedirector();
        }
        return instance;
    }

    /**
     * An address that fails isValidIp is never kept; the first local address takes its place.
     */
    public void setRedirectIp(String ip) {
        if (InputValidator.isValidIp(ip)) {
            redirectIp = ip;
        } else {
            redirectIp = InputValidator.getLocalIp();
            logger.info("BlockRedirector.setRedirectIp, Not a valid IP - {}, using {}.", ip, redirectIp);
        }
    }

    public String getRedirectIp() {
        // Filled on first read when no address was ever set.
        if (redirectIp == null) {
            setRedirectIp(null);
        }
        return redirectIp;
    }
}
