/*
 * Stand-in for the vendor's web services, which can't be had here. A small HTTP server on this
 * machine that serves the update and version files from a folder (/jahaslist.txt,
 * /jahaslist-info.txt, /version.txt …), records what the usage report and the recategorisation
 * upload send (appended to uploads.log in that folder, answered "/OK"), and always refuses the
 * licence and block checks ("/BLOCK").
 *
 * Start: java -cp "target/classes:target/lib/*" vendor.VendorServer [folder] [port]
 * (defaults: vendor, 8081 — the port of the vendor_url setting in conf/config.properties).
 */
package vendor;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class VendorServer {

    public static HttpServer start(Path folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/check", ex -> reply(ex, 200, "/BLOCK"));
        server.createContext("/block", ex -> reply(ex, 200, "/BLOCK"));
        for (String upload : new String[] { "/report", "/report-mirror", "/recat" }) {
            server.createContext(upload, ex -> {
                String line = ex.getRequestURI().getPath() + " " + ex.getRequestURI().getRawQuery() + "\n";
                Files.createDirectories(folder);
                Files.write(folder.resolve("uploads.log"), line.getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                reply(ex, 200, "/OK");
            });
        }
        server.createContext("/", ex -> {
            Path file = folder.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
            if (file.startsWith(folder) && Files.isRegularFile(file)) {
                reply(ex, 200, Files.readString(file));
            } else {
                reply(ex, 404, "");
            }
        });
        server.start();
        return server;
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        Path folder = Paths.get(args.length > 0 ? args[0] : "vendor").toAbsolutePath().normalize();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8081;
        start(folder, port);
        System.out.println("Vendor stand-in on 127.0.0.1:" + port + ", files from " + folder);
    }
}
