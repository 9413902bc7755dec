package nxd.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import admin.AppConfig;
import admin.AppPaths;
import admin.LicenseManager;
import nxd.core.NodeMonitor;
import nxd.service.ReclassifyService;
import dbutil.lib.FileUtil;
import dbutil.lib.StringUtils;

import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The master's side of MasterConnector: a TCP server on AppConfig listenIp : nodePort. A slave
 * keeps its connection open and sends one request line at a time; each gets one reply line:
 * <pre>
 * /PING                                       → /OK
 * /HELLO reqCnt blockCnt userCnt cltIpCnt     → "licenseLine blacklistType"
 * /SERIAL                                     → the licence key (first word of the licence file)
 * /UID                                        → the encoded uid (second word of the licence file, else the uid file)
 * /BLTYPE                                     → blacklistType
 * /IPSESSION uname passw                      → /OK or /ERR
 * anything else                               → /ERR unknown request
 * </pre>
 * Every request counts as contact from the slave's address in NodeMonitor.
 */
public class NodeListener extends Thread {

    static final String PING = "/PING";
    static final String HELLO = "/HELLO";
    static final String SERIAL = "/SERIAL";
    static final String UID = "/UID";
    static final String BLACKLIST_TYPE = "/BLTYPE";
    static final String IP_SESSION = "/IPSESSION";
    static final String OK = "/OK";
    static final String ERR = "/ERR";

    /** A slave's connection unused this long is closed; the slave connects again when it needs to. */
    private static final int IDLE_TIMEOUT_MS = 300000;

    private static NodeListener instance = null;

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final AppConfig config;

    private NodeListener() {
        setName("NodeListener");
        config = AppConfig.getInstance();
    }

    public static synchronized NodeListener getInstance() {
        if (instance == null) {
            instance = new NodeListener();
        }
        return instance;
    }

    @Override
    public void run() {
        // Backlog 50. A bind failure is logged and the thread ends; nothing here starts it again.
        try (ServerSocket server = new ServerSocket(config.nodePort, 50, InetAddress.getByName(config.listenIp))) {
            logger.info("NodeListener.run, Listening on {}:{}.", config.listenIp, config.nodePort);
            while (true) {
                Socket s = server.accept();
                // One daemon thread per slave connection, so a slow slave holds up no other, and
                // open connections do not keep the JVM running.
                Thread t = new Thread(() -> serve(s), "NodeListener-" + s.getInetAddress().getHostAddress());
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
            logger.error("NodeListener.run, {}:{}, {}", config.listenIp, config.nodePort, e.toString());
        }
    }

    private void serve(Socket s) {
        String nodeIp = s.getInetAddress().getHostAddress();
        logger.info("NodeListener.serve, Slave node connected, {}.", nodeIp);
        try (Socket socket = s;
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                PrintWriter writer = new PrintWriter(
                        new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true)) {
            // A timeout ends the loop and try-with-resources closes the socket. The slave's next
            // request then reads null or fails, and MasterConnector reconnects once.
            socket.setSoTimeout(IDLE_TIMEOUT_MS);
            String line;
            while ((line = reader.readLine()) != null) {
                // Touched before answering, so a malformed or unknown request also counts as
                // contact.
                NodeMonitor.getInstance().touch(nodeIp);
                String reply;
                // A failure in one request answers /ERR and keeps the connection open for the next
                // one.
                try {
                    reply = answer(nodeIp, line);
                } catch (RuntimeException e) {
                    logger.error("NodeListener.serve, {}, {}", nodeIp, e.toString());
                    reply = ERR;
                }
                writer.println(reply);
            }
        } catch (SocketTimeoutException e) {
            logger.debug("NodeListener.serve, Idle connection closed, {}.", nodeIp);
        } catch (IOException e) {
            logger.debug("NodeListener.serve, {}, {}", nodeIp, e.toString());
        }
    }

    private String answer(String nodeIp, String line) {
        // An empty or blank line gives tok[0] = "" and falls to the unknown-request reply.
        String[] tok = line.trim().split("\\s+");
        switch (tok[0]) {
            case PING:
                return OK;
            case HELLO:
                // Missing or non-numeric counts are reported as 0.
                NodeMonitor.getInstance().report(nodeIp, count(tok, 1), count(tok, 2), count(tok, 3), count(tok, 4));
                // The slave splits this on whitespace: an empty licence line leaves a leading
                // space, so the blacklist type stays the second word.
                return LicenseManager.getInstance().getLicenseLine() + " " + config.blacklistType;
            case SERIAL:
                return LicenseManager.getInstance().getSerial();
            case UID:
                return readUid();
            case BLACKLIST_TYPE:
                return String.valueOf(config.blacklistType);
            case IP_SESSION:
                // the password is the rest of the line, spaces included
                String[] args = line.split(" ", 3);
                // The raw line is split on single spaces: "/IPSESSION bob a b" gives the password
                // "a b", and "/IPSESSION bob" gives two parts and /ERR.
                if (args.length < 3) {
                    return ERR;
                }
                // Only the user name is logged.
                logger.info("NodeListener.answer, IP session request from {} for {}.", nodeIp, args[1]);
                return ReclassifyService.getInstance().createIpSession(args[1], args[2]) ? OK : ERR;
            default:
                logger.error("NodeListener.answer, Unknown request from {}, {}.", nodeIp, tok[0]);
                return ERR + " unknown request";
        }
    }

    private static long count(String[] tok, int index) {
        return index < tok.length ? NumberUtils.toLong(tok[index]) : 0;
    }

    /**
     * The encoded uid as the master's LicenseManager reads it: the licence file's second word,
     * else the uid file.
     */
    private static String readUid() {
        // A licence file "K U" gives U. A licence file of one word falls back to the uid file.
        String[] lic = FileUtil.readFile(AppPaths.LICENSE_FILE).trim().split("\\s+");
        if (lic.length >= 2 && StringUtils.isNotBlank(lic[1])) {
            return lic[1].trim();
        }
        return FileUtil.readFile(AppPaths.UID_FILE).trim();
    }
}
