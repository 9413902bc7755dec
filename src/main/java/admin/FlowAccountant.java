package admin;

import java.net.InetAddress;

import nxd.policy.UserInfo;
import nxd.session.LoginSessionRegistry;
import dbutil.lib.Database;
import dbutil.lib.DateUtil;
import dbutil.lib.InputValidator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes the NetFlow v5 records of the router (through nettrack's V5FlowHandler) and writes one row
 * of the traffic DB table netflow (read by NetflowDao) per flow: ctime yyyyMMddHHmm, the client
 * and its user, the addresses as numbers, ports, bytes and IP protocol. The client is the end of
 * the flow that has a user, else the one in a private range, else the destination.
 */
public class FlowAccountant {

    private static final String INSERT_SQL = "insert into netflow(ctime, clt_ip, user, src_ip, dst_ip, src_port,"
            + " dst_port, size, protocol) values(?, ?, ?, ?, ?, ?, ?, ?, ?)";

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /** main: the server that starts it; nothing of it is needed here. */
    public FlowAccountant(Main main) {
    }

    public void addFlow(long srcIp, long dstIp, int srcPort, int dstPort, long size, int protocol) {
        LoginSessionRegistry sessions = LoginSessionRegistry.getInstance();
        String src = InputValidator.longToIp(srcIp);
        String dst = InputValidator.longToIp(dstIp);

        // The destination is the client unless a check below picks the source. A source with a
        // logged-in user wins first. Failing that, a private source wins when neither end has a
        // user.
        String cltIp = dst;
        UserInfo user = sessions.findUserByIp(src);
        if (user != null) {
            cltIp = src;
        } else {
            // A user found on the destination keeps the destination as the client.
            user = sessions.findUserByIp(dst);
            if (user == null && isPrivate(src)) {
                cltIp = src;
            }
        }
        // A flow with no logged-in user at either end is stored with an empty user name.
        String uname = user == null ? "" : user.username;

        try (Database db = DbPool.getInstance().getTrafficDb()) {
            db.update(INSERT_SQL, DateUtil.now("yyyyMMddHHmm"), cltIp, uname, srcIp, dstIp, srcPort, dstPort, size,
                    protocol);
        } catch (Exception ex) {
            // A failed insert loses only this flow. It is logged and not rethrown, so the caller
            // goes on with the next record.
            logger.error("FlowAccountant.addFlow, {}", ex.toString());
        }
    }

    private static boolean isPrivate(String ip) {
        try {
            InetAddress a = InetAddress.getByName(ip);
            return a.isSiteLocalAddress() || a.isLoopbackAddress();
        } catch (Exception ex) {
            return false;
        }
    }
}
