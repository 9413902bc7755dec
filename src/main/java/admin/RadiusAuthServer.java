package admin;

import java.net.InetSocketAddress;

import nxd.service.ReclassifyService;
import nxd.session.LoginSessionRegistry;
import nxd.util.TokenGenerator;
import dbutil.lib.Database;
import dbutil.lib.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tinyradius.packet.AccountingRequest;
import org.tinyradius.packet.RadiusPacket;
import org.tinyradius.util.RadiusException;
import org.tinyradius.util.RadiusServer;

/**
 * RADIUS accounting as user login: Start and Interim-Update log User-Name in on Framed-IP-Address
 * (as a "/L" command does), Stop logs the user out when the radius settings allow it. A local
 * domain of the settings ("name@domain", "domain\name") is taken off the name. An unknown user is
 * added to table user, and to the settings' group when one is set, when the settings say so.
 * The settings are those ConfigLoader.loadRadius reads from table radius; Main sets the port.
 */
public class RadiusAuthServer extends RadiusServer {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final AppConfig config = AppConfig.getInstance();

    /** main: the server that starts it; nothing of it is needed here. */
    public RadiusAuthServer(Main main) {
    }

    @Override
    public String getSharedSecret(InetSocketAddress client) {
        // Every client gets the same secret; the client address is not looked at.
        return config.radiusSharedSecret;
    }

    /** Accounting only: no user is authenticated here. */
    @Override
    public String getUserPassword(String userName) {
        // This is null for every name, because this server keeps no passwords.
        return null;
    }

    @Override
    public RadiusPacket accountingRequestReceived(AccountingRequest request, InetSocketAddress client)
            throws RadiusException {
        int status = request.getAcctStatusType();
        // getUserName() throws when the packet has no User-Name; such a packet is skipped below
        String uname = stripLocalDomain(StringUtils.nullToEmpty(request.getAttributeValue("User-Name")).trim());
        String ip = request.getAttributeValue("Framed-IP-Address");
        LoginSessionRegistry lsr = LoginSessionRegistry.getInstance();

        // A name that was only a local domain, such as "@domain", is empty after stripping and is
        // skipped here.
        if (uname.isEmpty()) {
            logger.debug("RadiusAuthServer, No User-Name from {}.", client);
        } else if (status == AccountingRequest.ACCT_STATUS_TYPE_START
                || status == AccountingRequest.ACCT_STATUS_TYPE_INTERIM_UPDATE) {
            if (StringUtils.isEmpty(ip)) {
                logger.debug("RadiusAuthServer, No Framed-IP-Address for {}.", uname);
            } else if (lsr.findUserByName(uname) == null && config.radiusAddNew) {
                addUser(uname);
                lsr.addIpSession(ip, uname);
                logger.info("RadiusAuthServer, New user {} logged in, {}.", uname, ip);
            } else if (lsr.login(uname, ip)) {
                logger.info("RadiusAuthServer, New login session for {}, {}.", uname, ip);
            }
        } else if (status == AccountingRequest.ACCT_STATUS_TYPE_STOP && config.radiusEnableLogout) {
            String detail = lsr.logoutUser(uname);
            if (StringUtils.isNotEmpty(detail)) {
                logger.info("RadiusAuthServer, User logout, {}, {}.", uname, detail);
            }
        }
        // Every accounting request gets the library's standard response, whatever was done above.
        return super.accountingRequestReceived(request, client);
    }

    private String stripLocalDomain(String uname) {
        for (String domain : config.radiusLocalDomains) {
            // Domains are trimmed and blank ones skipped, so an empty entry never matches every
            // name.
            domain = domain.trim();
            if (domain.isEmpty()) {
                continue;
            }
            if (uname.toLowerCase().endsWith("@" + domain.toLowerCase())) {
                return uname.substring(0, uname.length() - domain.length() - 1);
            }
            if (uname.toLowerCase().startsWith(domain.toLowerCase() + "\\")) {
                return uname.substring(domain.length() + 1);
            }
        }
        return uname;
    }

    /**
     * Adds the user (and its group row) unless table user has it already, and has the daemon
     * reload users.
     */
    private void addUser(String uname) {
        try (Database db = DbPool.getInstance().getConfigDb()) {
            // This is checked again because table user may hold the name while the session
            // registry does not.
            if (db.queryInt("select count(*) from user where name = ?", uname) > 0) {
                return;
            }
            db.update("insert into user(name, passwd, description, token) values(?, ?, ?, ?)", uname, "", "RADIUS",
                    TokenGenerator.generate(db, 8));
            if (config.radiusGrpId > 0) {
                // The id is read back by name, so the name must be unique in table user.
                int userId = db.queryInt("select id from user where name = ?", uname);
                db.update("insert into user_grp(user_id, grp_id) values(?, ?)", userId, config.radiusGrpId);
            }
        }
        // The reload runs only when a row was added; an existing user returns above without one.
        ReclassifyService.getInstance().notifyChange("user");
    }
}
