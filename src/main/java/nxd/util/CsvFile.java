package nxd.util;

import java.io.IOException;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.UUID;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import admin.AppConfig;
import dbutil.lib.InputValidator;

/**
 * CSV export/import of the admin lists, and the small system helpers the licence check, the start-up
 * and the CLI reach through this class: the NTP date, a new system id and the port check.
 */
public class CsvFile {
    private static final Logger logger = LoggerFactory.getLogger(CsvFile.class);

    /** Seconds from 1900-01-01 (NTP era 0) to 1970-01-01. */
    private static final long NTP_EPOCH_OFFSET = 2208988800L;

    /**
     * Writes one line per row (CRLF, UTF-8). A null cell is written empty; a cell holding a comma, a
     * quote or a line break is quoted, with its quotes doubled. Rows may differ in length.
     */
    public static boolean write(String path, List<Object[]> rows) {
        try (Writer w = Files.newBufferedWriter(Paths.get(path), StandardCharsets.UTF_8)) {
            for (Object[] row : rows) {
                // The joiner adds CRLF after every row, the last one too. An empty row writes only
                // CRLF, which read skips.
                StringJoiner line = new StringJoiner(",", "", "\r\n");
                for (Object cell : row) {
                    line.add(quote(Objects.toString(cell, "")));
                }
                w.write(line.toString());
            }
            return true;
        } catch (IOException ex) {
            logger.error("CsvFile.write, {}", ex.toString());
            return false;
        }
    }

    private static String quote(String s) {
        // Only cells holding a comma, a quote, CR or LF are quoted. For example, a"b is written as
        // "a""b".
        if (s.indexOf(',') < 0 && s.indexOf('"') < 0 && s.indexOf('\r') < 0 && s.indexOf('\n') < 0) {
            return s;
        }
        return "\"" + s.replace("\"", "\"\"") + "\"";
    }

    /**
     * Reads every line, the header too, as an Object[] of String cells (never null). Quoted cells may
     * hold commas, doubled quotes and line breaks. Empty lines are skipped.
     */
    public static List<Object[]> read(String path) throws Exception {
        // The whole file is read into memory before parsing.
        String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        List<Object[]> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Inside quotes, a doubled quote stands for one quote character. A single quote ends
            // the quoting, and any text after it stays in the same cell.
            if (quoted) {
                if (c != '"') {
                    cell.append(c);
                } else if (i + 1 < text.length() && text.charAt(i + 1) == '"') {
                    cell.append(c);
                    i++;
                } else {
                    quoted = false;
                }
            } else if (c == '"') {
                // A quote opens quoting anywhere in a cell, not only at its start. The quote
                // itself is never kept.
                quoted = true;
            } else if (c == ',') {
                row.add(cell.toString());
                cell.setLength(0);
            } else if (c == '\n') {
                endRow(rows, row, cell);
            } else if (c != '\r') {
                cell.append(c);
            }
        }
        // Catches a last line that has no line break. When the file ends in LF, this call sees an
        // empty row and drops it.
        endRow(rows, row, cell);
        return rows;
    }

    private static void endRow(List<Object[]> rows, List<String> row, StringBuilder cell) {
        row.add(cell.toString());
        cell.setLength(0);
        // A single empty cell is taken as an empty line and dropped; a line holding only "" is
        // dropped the same way. A line of one comma gives two empty cells and is kept.
        if (row.size() > 1 || !row.get(0).isEmpty()) {
            rows.add(row.toArray());
        }
        row.clear();
    }

    /**
     * Asks the NTP server (system property nxd.ntp.host, port nxd.ntp.port; default this machine,
     * port 123) for the time with one SNTP request (RFC 4330) and returns it as local
     * yyyyMMddHHmmss, or "" on failure.
     */
    public static String getNtpDate() {
        String host = System.getProperty("nxd.ntp.host", "127.0.0.1");
        int port = Integer.getInteger("nxd.ntp.port", 123);
        try (DatagramSocket socket = new DatagramSocket()) {
            // After 3 s without a reply, receive throws and "" is returned.
            socket.setSoTimeout(3000);
            byte[] request = new byte[48];
            request[0] = 0x1B; // LI 0, version 3, mode 3 (client)
            socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(host), port));
            DatagramPacket reply = new DatagramPacket(new byte[48], 48);
            socket.receive(reply);
            // Transmit timestamp: whole seconds since 1900 at offset 40.
            long seconds = ByteBuffer.wrap(reply.getData(), 40, 4).getInt() & 0xFFFFFFFFL;
            // Formatted in the JVM's default time zone. For example, 2,208,988,800 s gives the
            // Unix epoch.
            return DateFormatUtils.format((seconds - NTP_EPOCH_OFFSET) * 1000, "yyyyMMddHHmmss");
        } catch (Exception ex) {
            logger.error("CsvFile.getNtpDate, {}:{} {}", host, port, ex.toString());
            return "";
        }
    }

    public static String newSystemId() {
        return UUID.randomUUID().toString();
    }

    /** Prints, for each port the server listens on, whether it is already in use on this machine. */
    public static void checkPorts() {
        AppConfig config = AppConfig.getInstance();
        Map<String, Integer> ports = new LinkedHashMap<>();
        ports.put("DNS", config.dnsPort);
        ports.put("HTTP", config.httpPort);
        ports.put("HTTPS", config.httpsPort);
        ports.put("H2 TCP", config.dbTcpPort);
        ports.put("Admin", config.port);
        ports.put("Cluster", config.udpPort);
        // DNS and Cluster are checked as UDP ports, the rest as TCP.
        ports.forEach((name, port) -> System.out.printf("%-8s %5d  %s%n", name, port,
                (name.equals("DNS") || name.equals("Cluster") ? InputValidator.isUdpPortInUse(port)
                        : InputValidator.isPortInUse(port)) ? "in use" : "free"));
    }
}
