package nxd.dao;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

import admin.AppConfig;
import nxd.service.ReclassifyService;

/**
 * Static link from the DAOs to the running server: change notices through ReclassifyService, and
 * questions over the local admin port, one "/A ..." line sent and one line read back, as NxAdmin
 * does.
 */
class SystemCommand {

    public static void markChanged(String tableOrCommand) {
        ReclassifyService.getInstance().notifyChange(tableOrCommand);
    }

    /**
     * Same effect as reload and markChanged.
     */
    public static void reloadTable(String table) {
        markChanged(table);
    }

    public static void reload(String table) {
        markChanged(table);
    }

    /**
     * "memory|persistent|negative" cache sizes; null when the local link fails.
     */
    public static String getCacheSize() {
        return ask("/A cache_size");
    }

    /**
     * The category name the running server gives the domain; null when the local link fails.
     */
    public static String getDomainCategory(String domain) {
        return ask("/A domain_category " + domain);
    }

    private static String ask(String cmd) {
        AppConfig config = AppConfig.getInstance();
        String host = config.listenIp.equals("0.0.0.0") ? "127.0.0.1" : config.listenIp;
        try (Socket socket = new Socket(host, config.port);
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                PrintWriter writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()), true)) {
            writer.println(cmd);
            // One line only; a reply of several lines arrives joined with Protocol.NEWLINE.
            return reader.readLine();
        } catch (Exception ex) {
            // Any connect, write or read failure gives null.
            return null;
        }
    }
}
