package app.dhcp;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Background thread that broadcasts a DHCPDISCOVER under a random MAC. The server thread reads
 * foundOtherServer to decide whether to stay silent.
 */
@SuppressWarnings("Duplicates")
class DhcpProber extends Thread
{
    private Logger logger = null;
    private byte[] macBytes = null;
    private String macStr = "";
    private int intervalMillis = 0;
    private boolean running = true;

    public volatile boolean foundOtherServer = false;           // callee를 위한 public 접근가능 변수

    private static final int PROBE_TIMEOUT_MS = 2000;           // 2000 밀리초
    private static final int PROBE_RETRIES = 3;

    private static final int SERVER_PORT = 67;
    private static final int CLIENT_PORT = 68;


    public DhcpProber(int intervalSeconds)
    {
        setName("DhcpProber");
        logger = LoggerFactory.getLogger(getClass());

        macBytes = generateMac();
        macStr = formatMac(macBytes);

        // Converts seconds to milliseconds, so 60 becomes 60000.
        intervalMillis = intervalSeconds * 1000;
    }


    public String getMacStr()
    {
        return macStr;
    }


    /**
     * Clearing the flag alone would wait out the sleep; the interrupt wakes the thread right away.
     */
    public void shutdown()
    {
        running = false;
        interrupt();
    }


    @Override
    public void run()
    {
        logger.info("DhcpProber.run, Started with MAC: " + macStr);

        while (running)
        {
            boolean found = probe(PROBE_TIMEOUT_MS);
            if(found) {
                logger.info("DhcpProber.run, We found another DHCP server in the network.");
            }

            // If a server was seen last round, a failed probe is retried up to PROBE_RETRIES more
            // times before the state flips to absent, so one lost reply doesn't reopen service.
            // The worst case is 4 probes of 2 s each.
            if(foundOtherServer==true && !found) {
                for(int i=0; i<PROBE_RETRIES; i++) {
                    found = probe(PROBE_TIMEOUT_MS);
                    if (found) {            // PROBE_RETRIES 번 재시도 하는 중간에라도 다른 DHCP 서버가 확인되면 바로 멈춘다.
                        break;
                    }
                }
            }

            if(foundOtherServer==true && !found) {
                logger.info("DhcpProber.run, We are the only DHCP server in the network.");
            }

            // Set only after the retries, so readers never see a temporary false.
            foundOtherServer = found;

            try {
                Thread.sleep(intervalMillis);
            }
            catch (InterruptedException e) {
                // An interrupt that is not a shutdown just ends this sleep early, and the loop
                // continues.
                if (!running) {
                    break;
                }
            }
        }       // while(running)


        logger.info("DhcpProber.run, Exit.");
    }


    /**
     * Binds client port 68 for each probe. A reply carrying this probe's transaction ID within the
     * timeout counts as another server; other datagrams on port 68, such as our own server's
     * broadcast replies to clients, are skipped. A bind or send failure returns false.
     */
    private boolean probe(int timeoutMs)
    {
        logger.info("DhcpProber.isOtherDhcpServerPresent, Starting to probe.");

        try (DatagramSocket socket = new DatagramSocket(CLIENT_PORT)) {
            socket.setBroadcast(true);
            socket.setSoTimeout(timeoutMs);

            int xid = new Random().nextInt();
            byte[] pkt = new byte[548];

            pkt[0] = 1;                         // OpCode: BOOTREQUEST
            pkt[1] = 1;                         // HW type: Ethernet
            pkt[2] = 6;                         // HW addr len
            pkt[3] = 0;                         // Hops

            // The transaction ID is written big-endian into bytes 4-7.
            pkt[4] = (byte) (xid >> 24);
            pkt[5] = (byte) (xid >> 16);
            pkt[6] = (byte) (xid >> 8);
            pkt[7] = (byte) (xid);

            // Sets the high bit of the flags field (bytes 10-11).
            pkt[10] = (byte) 0x80;              // Flag = broadcast

            // Client HW addr at offset 28
            System.arraycopy(macBytes, 0, pkt, 28, macBytes.length);

            // Magic cookie
            pkt[236] = 99;
            // -126 is the same byte as 130 (0x82).
            pkt[237] = -126;
            pkt[238] = 83;
            pkt[239] = 99;

            // DHCP message type option: DISCOVER
            int pos = 240;
            pkt[pos++] = 53;
            pkt[pos++] = 1;
            pkt[pos++] = DhcpMessageType.DHCP_DISCOVER; // DHCPDISCOVER
            pkt[pos++] = (byte) 0xFF;           // END

            socket.send(new DatagramPacket(pkt, pkt.length,
                                    InetAddress.getByName("255.255.255.255"), SERVER_PORT));

            long deadline = System.currentTimeMillis() + timeoutMs;
            while (true) {
                byte[] buf = new byte[1024];
                DatagramPacket resp = new DatagramPacket(buf, buf.length);
                socket.receive(resp);
                if (resp.getLength() >= 8 && Arrays.equals(buf, 4, 8, pkt, 4, 8)) {
                    return true;        // 응답이 오면 다른 DHCP 서버가 있는 것으로 본다.
                }
                // The rest of the timeout; 0 would mean none at all.
                socket.setSoTimeout((int) Math.max(1, deadline - System.currentTimeMillis()));
            }
        }
        catch (SocketTimeoutException e) {
            // 제한 시간 안에 응답이 없음
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }


    /**
     * Six random bytes, made unicast and locally administered through the first octet.
     */
    private byte[] generateMac()
    {
        Random rand = new Random();
        byte[] mac = new byte[6];
        rand.nextBytes(mac);

        mac[0] &= (byte) 0xFE;                             // Clear multicast bit
        mac[0] |= 0x02;                                    // Set locally administered bit

        return mac;
    }


    /**
     * Formats as uppercase colon-separated hex, e.g. 02:1A:FF:00:0B:7C.
     */
    private String formatMac(byte[] mac)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mac.length; i++)
        {
            sb.append(String.format("%02X", mac[i]));

            if (i < mac.length - 1) {
                sb.append(":");
            }
        }

        return sb.toString();
    }


}
