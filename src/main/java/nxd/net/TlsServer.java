package nxd.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLServerSocketFactory;

import admin.AppConfig;
import app.dns.handler.DnsRequest;
import nxd.handler.RequestQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DNS over TLS on the listen address and the TLS port of the settings, with the key store that
 * the javax.net.ssl.keyStore properties name. Each message on a connection is framed by its
 * length in two bytes; each query becomes a DnsRequest (https set) on the request queue, and its
 * answer is written back on the same connection in the same framing. A connection idle for
 * IDLE_TIMEOUT_MS is closed.
 */
public class TlsServer extends Thread {

    /** The largest message the two-byte length allows. */
    private static final int MAX_MESSAGE = 65535;
    private static final int IDLE_TIMEOUT_MS = 30_000;

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final RequestQueue requestQueue;

    public TlsServer(RequestQueue requestQueue) {
        setName("TlsServer");
        this.requestQueue = requestQueue;
    }

    @Override
    public void run() {
        AppConfig config = AppConfig.getInstance();
        try (ServerSocket server = SSLServerSocketFactory.getDefault().createServerSocket(config.tlsPort, 50,
                InetAddress.getByName(config.listenIp))) {
            logger.info("TlsServer.run, Listening on {}.", server.getLocalSocketAddress());
            while (true) {
                Socket socket = server.accept();
                Thread t = new Thread(() -> serve(socket), "TlsServer " + socket.getRemoteSocketAddress());
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
            logger.error("TlsServer.run, {}:{}, {}.", config.listenIp, config.tlsPort, e.toString());
        }
    }

    private void serve(Socket socket) {
        String clientIp = socket.getInetAddress().getHostAddress();
        try (Socket s = socket) {
            // The timeout also applies inside a frame, so a client that stalls mid-message is
            // dropped too.
            s.setSoTimeout(IDLE_TIMEOUT_MS);
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                // A close between frames shows up here as EOFException and ends the connection
                // quietly. Lengths run from 0 to 65535.
                int length = in.readUnsignedShort();
                // A zero length still yields a request, with an empty message.
                byte[] wire = new byte[length];
                in.readFully(wire);
                // The answer is written later by whichever handler thread finishes it, so answers
                // on one connection may come back in a different order from the queries.
                DnsRequest request = new DnsRequest(wire, clientIp, data -> write(out, data));
                request.https = true;
                // Over TLS the reply limit is the frame's, not a UDP size.
                request.maxReplySize = MAX_MESSAGE;
                requestQueue.offer(request);
            }
        } catch (EOFException | SocketTimeoutException e) {
            logger.debug("TlsServer.serve, Connection from {} ended.", clientIp);
        } catch (IOException e) {
            logger.debug("TlsServer.serve, {}, {}.", clientIp, e.toString());
        }
    }

    /** One framed answer; answers of several handler threads to one connection do not interleave. */
    private void write(OutputStream out, byte[] data) {
        // Locks the connection's own stream, which all requests of that connection share, so the
        // length and body of two answers never mix.
        synchronized (out) {
            try {
                DataOutputStream d = new DataOutputStream(out);
                // data must not exceed MAX_MESSAGE bytes, because writeShort keeps only the low 16
                // bits of the length.
                d.writeShort(data.length);
                d.write(data);
                d.flush();
            } catch (IOException e) {
                // A failed write is only logged, and that query goes unanswered.
                logger.debug("TlsServer.write, {}.", e.toString());
            }
        }
    }
}
