package nxd.talkie;

/**
 * Creates a login session for a user whose password checks out: the daemon of this node
 * (nxd.service.ReclassifyService) or, on a slave node, the master (nxd.net.MasterConnector).
 */
public interface IpSessionService {

    /** True when the session has been created. */
    boolean createIpSession(String uname, String passw);
}
