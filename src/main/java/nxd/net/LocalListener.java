package nxd.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import admin.AppConfig;
import admin.AppPaths;
import admin.DbPool;
import admin.LicenseManager;
import nxd.category.CategoryNameLookup;
import nxd.common.Protocol;
import nxd.data.CategoryUpdater;
import nxd.dns.DnsCacheManager;
import nxd.filter.DomainChecker;
import nxd.service.ReclassifyService;
import nxd.tools.DbCleaner;
import dbutil.lib.Database;
import dbutil.lib.FileUtil;
import dbutil.lib.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

/**
 * The server side of NxAdmin, and of the DAOs' questions (SystemCommand): a TCP server on
 * AppConfig listenIp : port (loopback when listenIp is "0.0.0.0", the address NxAdmin then
 * dials). One request line per connection, one reply line back (Protocol.NEWLINE between the
 * lines of a longer reply):
 * <pre>
 * /A shutdown                   (no reply) the server exits; the shutdown hook runs
 * /A ping                     → /OK
 * /A reset_pw                 → /OK: admin.admin_pw back to its default (DbSchema)
 * /A reset_acl                → /OK: allowed_ip.login_allowed emptied (no IP restriction for the GUI)
 * /A update_jahas             → /OK: the built-in category list updated or already current (CategoryUpdater)
 * /A cleanup_old              → /OK: the traffic DB's unused name rows deleted (DbCleaner)
 * /A cachecon_s key type      → the DNS cache state of key and type
 * /A cachecon_m [key type]    → /OK: the in-memory answer to key and type dropped, or all of them
 * /A cachecon_p [key type]    → /OK: the persistent answer to key and type dropped, or all of them
 * /A licinfo                  → /OK: LicenseManager's report written to AppPaths.dir/licinfo.txt
 * /A licload                  → /OK: the licence key file checked and loaded; a key that is not
 *                               valid or has expired is refused and the licence in force stays
 * /A lic_user_dump            → /OK: the licensed users and IPs dumped (AppPaths.DATA_DIR)
 * /A cache_size               → "memory|persistent|negative" answers kept
 * /A domain_category domain   → the names of the domain's categories, ", " between them
 * </pre>
 * Anything else gets "/ERR ...", as does a request that fails.
 */
public class LocalListener extends Thread {

    static final String SHUTDOWN = "shutdown";
    static final String PING = "ping";
    static final String RESET_PW = "reset_pw";
    static final String RESET_ACL = "reset_acl";
    static final String UPDATE_JAHAS = "update_jahas";
    static final String CLEANUP_OLD = "cleanup_old";
    static final String CACHECON_S = "cachecon_s";
    static final String CACHECON_M = "cachecon_m";
    static final String CACHECON_P = "cachecon_p";
    static final String LICINFO = "licinfo";
    static final String LICLOAD = "licload";
    static final String LIC_USER_DUMP = "lic_user_dump";
    static final String CACHE_SIZE = "cache_size";
    static final String DOMAIN_CATEGORY = "domain_category";

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final AppConfig config;

    public LocalListener() {
        setName("LocalListener");
        config = AppConfig.getInstance();
    }

    @Override
    public void run() {
        String host = config.listenIp.equals("0.0.0.0") ? "127.0.0.1" : config.listenIp;
        try (ServerSocket server = new ServerSocket(config.port, 50, InetAddress.getByName(host))) {
            logger.info("LocalListener.run, Listening on {}:{}.", host, config.port);
            while (true) {
                Socket s = server.accept();
                // One daemon thread per connection, so a slow command such as a category update or
                // cleanup holds up no other request and no thread blocks exit.
                Thread t = new Thread(() -> serve(s), "LocalListener-" + s.getPort());
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
            logger.error("LocalListener.run, {}:{}, {}", host, config.port, e.toString());
        }
    }

    private void serve(Socket s) {
        try (Socket socket = s;
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                PrintWriter writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()), true)) {
            String line = reader.readLine();
            if (line == null) {
                return;
            }
            // split() always yields at least one element, so tok[0] exists; an empty line gives ""
            // and is refused.
            String[] tok = line.trim().split("\\s+");
            if (!tok[0].equals(Protocol.ADMIN) || tok.length < 2) {
                logger.error("LocalListener.serve, Unknown request, {}.", line);
                writer.println(Protocol.ERR + " unknown request");
                return;
            }
            if (tok[1].equals(SHUTDOWN)) {
                logger.info("LocalListener.serve, Shutdown requested.");
                // The socket is closed first, so the client sees the connection end instead of
                // waiting for a reply. System.exit runs the shutdown hooks.
                socket.close();
                System.exit(0);
            }
            String reply;
            try {
                reply = answer(tok);
            } catch (Exception e) {
                logger.error("LocalListener.serve, {}, {}", line, e.toString());
                reply = Protocol.ERR + " " + e.toString();
            }
            writer.println(reply);
        } catch (IOException e) {
            logger.debug("LocalListener.serve, {}", e.toString());
        }
    }

    private String answer(String[] tok) throws Exception {
        // Without arguments, key is "" and type is A.
        String key = tok.length > 2 ? tok[2] : "";
        int type = tok.length > 3 ? StringUtils.toInt(tok[3]) : Type.A;
        switch (tok[1]) {
            case PING:
                return Protocol.OK;
            case RESET_PW:
                // the column's default is the default password (DbSchema)
                return update("update admin set admin_pw = default", "admin");
            case RESET_ACL:
                return update("update allowed_ip set login_allowed = ''", "allowed_ip");
            case UPDATE_JAHAS:
                return new CategoryUpdater().update() ? Protocol.OK : Protocol.ERR + " Category list not updated!";
            case CLEANUP_OLD:
                try (Database db = DbPool.getInstance().getTrafficDb()) {
                    DbCleaner cleaner = new DbCleaner(false);
                    // Garbage is collected before it is deleted, on the same connection.
                    cleaner.collectGarbage(db);
                    cleaner.deleteGarbage(db);
                }
                return Protocol.OK;
            case CACHECON_S:
                return cacheState(key, type);
            case CACHECON_M:
                return dropCache(key, type);
            case CACHECON_P:
                if (DnsCacheManager.getInstance().removePersistent(key, type)) {
                    return Protocol.OK;
                }
                // This reply has neither an /OK nor an /ERR prefix.
                return String.format("No persistent cache for %s, type = %s.", key, type);
            case LICINFO:
                if (!FileUtil.writeFile(AppPaths.dir + "/licinfo.txt", LicenseManager.getInstance().getReport())) {
                    return Protocol.ERR + " Couldn't write licinfo.txt!";
                }
                return Protocol.OK;
            case LICLOAD:
                return loadLicense();
            case LIC_USER_DUMP:
                LicenseManager.getInstance().dumpToFiles();
                return Protocol.OK;
            case CACHE_SIZE:
                DnsCacheManager cache = DnsCacheManager.getInstance();
                return cache.size() + "|" + cache.persistentSize() + "|" + cache.negativeSize();
            case DOMAIN_CATEGORY:
                // The category lookup always uses type A, whatever type was sent.
                return CategoryNameLookup.getInstance().getNames(DomainChecker.getInstance().getCategories(key, Type.A));
            default:
                logger.error("LocalListener.answer, Unknown command, {}.", tok[1]);
                return Protocol.ERR + " unknown command";
        }
    }

    /** Runs sql on the config DB and marks tname changed for ConfigLoader. */
    private String update(String sql, String tname) {
        try (Database db = DbPool.getInstance().getConfigDb()) {
            if (!db.update(sql)) {
                return Protocol.ERR + " DB error!";
            }
        }
        // Only a successful update is announced.
        ReclassifyService.getInstance().notifyChange(tname);
        logger.info("LocalListener.update, {}.", sql);
        return Protocol.OK;
    }

    private String cacheState(String key, int type) throws TextParseException {
        List<String> lines = new ArrayList<>();
        // Type.string gives the mnemonic, e.g. 28 → "AAAA".
        lines.add(String.format("Domain = %s, type = %s", key, Type.string(type)));
        List<String> kept = DnsCacheManager.getInstance().describe(key, type);
        // null means nothing is cached. The first element is the summary line and the rest are
        // shown indented.
        if (kept == null) {
            lines.add("In-memory cache : none");
        } else {
            lines.add("In-memory cache : " + kept.get(0));
            for (String r : kept.subList(1, kept.size())) {
                lines.add("  " + r);
            }
        }
        lines.add("Persistent cache : none");
        return String.join(Protocol.NEWLINE, lines);
    }

    private String dropCache(String key, int type) throws TextParseException {
        DnsCacheManager cache = DnsCacheManager.getInstance();
        // No key means the whole in-memory cache is dropped.
        if (key.isEmpty()) {
            cache.clear();
            logger.info("LocalListener.dropCache, In-memory cache cleared.");
            return Protocol.OK;
        }
        if (!cache.remove(key, type)) {
            return String.format("No in-memory cache for %s, type = %s.", key, type);
        }
        logger.info("LocalListener.dropCache, {} type {} dropped.", key, type);
        return Protocol.OK;
    }

    /**
     * Loads the key in the licence file, as the admin console does with a key it is given
     * (LicenseDao.updateLicenseKey): checked first, then loaded here and passed on to the
     * slaves. A refused key is not loaded.
     */
    private String loadLicense() {
        String text = FileUtil.readFile(AppPaths.LICENSE_FILE).trim();
        // Only the first word is checked as the key, while the whole file text goes to the slaves.
        String key = text.split("\\s+")[0];
        // Both checks run before reload(), so a refused key leaves the licence in force untouched.
        if (!LicenseManager.isValidLicense(key)) {
            logger.error("LocalListener.loadLicense, Not a valid license key!");
            return Protocol.ERR + " Not a valid license key!";
        }
        if (LicenseManager.isExpiredLicense(key)) {
            logger.error("LocalListener.loadLicense, Expired license key!");
            return Protocol.ERR + " Expired license key!";
        }
        LicenseManager.getInstance().reload();
        // The slaves get the key only after it has loaded here.
        ReclassifyService.getInstance().sendCommand("/LICLOAD " + text);
        logger.info("LocalListener.loadLicense, License loaded, {}.", LicenseManager.getInstance().getLicenseLine());
        return Protocol.OK;
    }
}
