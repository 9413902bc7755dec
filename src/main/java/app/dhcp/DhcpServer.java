/*
 * Runs a DHCP server loop on its own thread. It receives client datagrams on UDP port 67, reads
 * the message type, client MAC and hostname, and answers DISCOVER and REQUEST with an address from
 * IpPool and INFORM with an ACK. Before that, each packet passes a chain of checks: our own
 * prober's probes are dropped, everything is dropped while DhcpProber has seen another server or
 * while a secondary's master is up, and denied or non-allowed MACs are dropped. buildReply fills a
 * BOOTREPLY from DhcpSetup values. The constructor validates the settings and exits the process on
 * a secondary server if they fail.
 */
package app.dhcp;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

import admin.AppConfig;
import admin.ServerStats;
import nxd.daemon.MasterCheck;
import nxd.filter.AllowedMacList;
import nxd.filter.DeniedMacList;
import nxd.log.DhcpLogStore;

import dbutil.lib.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DhcpServer extends Thread
{
    private Logger logger = null;
    private AppConfig appConfig = null;

    private static final int SERVER_PORT = 67; // DHCP 표준 포트
    /**
     * Size of the reply buffer; buildReply cuts its result to the bytes actually written.
     */
    private static final int PACKET_SIZE = 548; // 최소 DHCP 패킷 길이

    private DhcpLogStore logStore = null;
    private IpPool allocator = null;

    private AllowedMacList allowList = null;
    private DeniedMacList denyList = null;

    private ServerStats leaseMonitor = null;
    private DhcpSetup settings = null;
    private MasterCheck nodeState = null;
    private DhcpProber prober = null;


    public DhcpServer()
    {
        setName("DhcpServer");
        this.logger = LoggerFactory.getLogger(getClass());
        this.appConfig = AppConfig.getInstance();
        logStore = DhcpLogStore.getInstance();
        allocator = IpPool.getInstance();

        allowList = AllowedMacList.getInstance();
        denyList = DeniedMacList.getInstance();

        leaseMonitor = ServerStats.getInstance();
        settings = DhcpSetup.getInstance();
        nodeState = MasterCheck.getInstance();
        // Built even when run() does not start it: its random MAC is still used to filter packets,
        // and its flag then stays false.
        prober = new DhcpProber(60);

        try {
            settings.chkValidity();                                 // DHCP setup에 문제가 있으면 Exception을 통해서 예외처리를 한다.
            if( settings.isSecondaryServer() ) {
                settings.chkValidity2();
            }
        }
        catch (Exception e) {
            // On a primary server the error is only logged, and construction goes on with the
            // settings as they are.
            logger.error("DhcpServer.DhcpServer, Couldn't start the DHCP service, " + e.toString());

            // slave 노드에서 DHCP 설정 오류가 있으면 slave 노드만 exit하게 된다.
            if( settings.isSecondaryServer() ) {
                logger.error("DhcpServer.DhcpServer, Couldn't start the slave node since we have an error in DHCP settings.");
                System.exit(-1);
            }
        }
    }


    @Override
    public void run()
    {
        // The prober runs only when conflict prevention is on and neither probing nor logging is
        // disabled; otherwise foundOtherServer stays false and the check in the loop never drops a
        // packet.
        if(settings.preventConflict==true && appConfig.probeDisabled==false && appConfig.logDisabled==false ) {
            prober.start();
            logger.info("DhcpServer.run, DHCP prober has been started.");
        }

        try {
            // The wildcard address: a socket bound to listenIp never receives broadcast DISCOVERs.
            DatagramSocket socket = new DatagramSocket(null);

            // Reuse is set before each bind so the wildcard socket and the listenIp socket can
            // both hold port 67.
            socket.setReuseAddress(true);
            socket.setBroadcast(true);
            socket.bind(new InetSocketAddress(SERVER_PORT));
            // Broadcast replies leave from listenIp, so by its interface; connected, it takes no requests.
            DatagramSocket bcastSocket = new DatagramSocket(null);
            bcastSocket.setReuseAddress(true);
            bcastSocket.setBroadcast(true);
            bcastSocket.bind(new InetSocketAddress(settings.listenIp, SERVER_PORT));
            // Connecting fixes the destination as broadcast port 68, so sends on this socket pass
            // no address.
            bcastSocket.connect(InetAddress.getByName("255.255.255.255"), 68);

            logger.info("DhcpServer.run, DHCP server running on port {}", SERVER_PORT);

            byte[] data = new byte[1024];
            // One buffer and one packet object serve every receive; each packet's fields are read
            // before the next receive overwrites them.
            DatagramPacket packet = new DatagramPacket(data, data.length);

            while (true) {
                try {
                    socket.receive(packet);

                    // DHCP 패킷에 대한 기본 정보를 수집한다.
                    String srcIp = packet.getAddress().getHostAddress();
                    data = packet.getData();

                    int msgType = findMessageType(data);
                    // chaddr starts at offset 28, and its first 6 bytes are the Ethernet MAC.
                    // formatMacBytes returns 17 upper-case characters such as 0A:1B:2C:3D:4E:5F,
                    // the same format as the prober's MAC.
                    byte[] macBytes = Arrays.copyOfRange(data, 28, 34);
                    String macStr = formatMacBytes(macBytes).trim();
                    if(StringUtils.isNotEmpty(macStr)) {
                        macStr = macStr.toUpperCase();
                    }
                    // Empty when the packet carries no host name option.
                    String hostname = findHostname(data).trim();

                    // Our own prober's DISCOVERs reach the wildcard socket too.
                    if (macStr.equals(prober.getMacStr())) {
                        continue;
                    }

                    logger.info("DhcpServer.run, DHCP {}, macStr = {}, srcIp = {}, hostname = {}", DhcpMessageType.nameOf(msgType), macStr, srcIp, hostname);

                    if( prober.foundOtherServer ) {     // 같은 네트워크에 DHCP 서버가 더 있다면 DHCP 서버 동작을 멈춘다.
                        logger.debug("DhcpServer.run, We pass it as there's another DHCP server found in the network.");
                        continue;
                    }

                    // Secondary Server이고 master가 동작중인관 상태이면 아무 것도 동작하지 않는다.
                    if( settings.isSecondaryServer() && nodeState.masterDown==false ) {
                        logger.debug("DhcpServer.run, We pass it as we are working on a secondary server.");
                        continue;
                    }

                    if( settings.isSecondaryServer() && nodeState.masterDown ) {
                        logger.debug("DhcpServer.run, The master node down and we started working.");
                    }

                    // MAC 주소가 비어 있는 비정상 패킷은 무시한다.
                    if(StringUtils.isEmpty(macStr)) {
                        logger.info("DhcpServer.run, Empty macStr found. srcIp = {}, hostnmae = {}", srcIp, hostname);
                        continue;
                    }

                    // 차단된 MAC은 비정상 처리 이다. 이 때는 DB에 로그를 남기지 않는다.
                    if (denyList.isDenied(macStr)) {
                        logger.info("DhcpServer.run, A denied MAC found, macStr = {}, srcIp = {}, hostname = {}", macStr, srcIp, hostname);
                        continue;
                    }

                    // Requests from MACs missing from the allow list get no reply and no log
                    // record.
                    if( allowList.isAllowed(macStr) == false ) {
                        logger.info("DhcpServer.run, Not allowed request, macStr = {}, srcIp = {}, hostname = {}", macStr, srcIp, hostname);
                        continue;
                    }


                    // msgType is -1 when option 53 is absent, and that case falls to default.
                    switch ( msgType )
                    {
                        case DhcpMessageType.DHCP_DISCOVER:
                        case DhcpMessageType.DHCP_REQUEST:
                            leaseMonitor.recordDhcp();                   // DHCP 클라이언트가 DHCP 서버와 통신을 하는 실 스트림 트래픽 경우만 leaseMonitor를 업데이트한다.

                            // DISCOVER and REQUEST are handled alike. The client's
                            // requested-address option is not read; the address comes from the
                            // pool for this MAC and hostname. buildReply later picks OFFER for
                            // DISCOVER and ACK for REQUEST.
                            String requestIp =  allocator.getUnleasedIp(macStr, hostname );

                            // With no address the packet is dropped without a reply and nothing
                            // goes to the log store.
                            if( StringUtils.isEmpty(requestIp) ) {
                                logger.warn("DhcpServer.run, No available IP for MAC {}", macStr);
                                continue;
                            }

                            // The record is stored before the reply is built and sent, so it
                            // remains even if sending fails.
                            if( appConfig.logDisabled==false ) {
                                // 로그 기록
                                DhcpLogData dhcpLogData = new DhcpLogData(msgType, macStr, srcIp, hostname, requestIp);
                                logStore.add(dhcpLogData);
                            }

                            byte[] reply = buildReply(data, macBytes, InetAddress.getByName(requestIp), msgType);
                            bcastSocket.send(new DatagramPacket(reply, reply.length));
                            logger.info("DhcpServer.run, IP lease {} → {}", requestIp, macStr);
                            break;

                        // No lease state changes for these; they are only logged.
                        case DhcpMessageType.DHCP_DECLINE:
                        case DhcpMessageType.DHCP_RELEASE:
                            logger.info("DhcpServer.run, Ignored {} message from {}", DhcpMessageType.nameOf(msgType), macStr);
                            break;

                        case DhcpMessageType.DHCP_INFORM:
                            InetAddress src = InetAddress.getByAddress(Arrays.copyOfRange(data, 12, 16));
                            reply = buildReply(data, macBytes, InetAddress.getByName("0.0.0.0"), msgType);
                            socket.send(new DatagramPacket(reply, reply.length, src, 68));
                            logger.info("DhcpServer.run, Sent DHCPACK (INFORM) to {}", src.getHostAddress());
                            break;

                        default:
                            logger.debug("DhcpServer.run, Unhandled DHCP message type {} from {}", DhcpMessageType.nameOf(msgType), macStr);
                            break;
                    }

                }
                catch (Exception e) {
                    // A failure on one packet is logged, and the loop goes on with the next
                    // receive.
                    logger.error("DhcpServer.run, Error during packet handling: {} - {}", e.getClass().getSimpleName(), e.getMessage());
                }
            }

        } catch (Exception e) {
            // Reached only when socket setup fails, such as a bind error; run then returns and the
            // server stops answering.
            logger.error("DhcpServer.run, Failed to initialize DHCP server: {} - {}", e.getClass().getSimpleName(), e.getMessage());
        }

    }


    /**
     * Walks the options as code, length, value from offset 240. Pad bytes advance one, END stops,
     * and other options skip 2 plus their length. For options 12 3 a b c 53 1 3 it steps from 240
     * to 245 and returns 3. -1 means END or the array end came first; a header cut off at the
     * array end throws, and run's per-packet catch logs it.
     */
    private static int findMessageType(byte[] pkt)
    {
        int i = 240; // DHCP options start at byte 240 (after magic cookie)

        while(i<pkt.length)
        {
            int code = pkt[i] & 0xFF;

            if(code == 0xFF) {  // End option
                break;
            }
            if(code == 0) {     // Padding option
                i++;
                continue;
            }

            int len = pkt[i+1] & 0xFF;      // 2바이트째는 len (해당옵션(1바이트)과 옵션len(1바이트)는 값으로 체크 x)

            if( code==53 ) {                // option 53은 DHCP Message Type 옵션임
                return pkt[i+2] & 0xFF;
            }

            i += 2 + len;
        }

        return -1;
    }


    /**
     * Uses the same option walk as findMessageType and decodes option 12's value as US-ASCII. A
     * length running past the array makes the String constructor throw, which returns empty, as
     * does a packet without the option.
     */
    private static String findHostname(byte[] pkt)
    {
        int i = 240; // DHCP options start at byte 240 (after magic cookie)
        while (i < pkt.length)
        {
            int code = pkt[i] & 0xFF;

            if (code == 0xFF) { // End option
                break;
            }
            if (code == 0) { // Padding
                i++;
                continue;
            }

            int len = pkt[i + 1] & 0xFF;

            if (code == 12) { // Host Name option
                try {
                    return new String(pkt, i + 2, len, "US-ASCII");
                }
                catch (Exception e) {
                    return "";
                }
            }

            i += 2 + len;
        }

        return "";
    }


    /**
     * Copies the request's transaction ID so the client can match the reply, sets the broadcast
     * flag, and writes yiaddr at 16, chaddr at 28 and the magic cookie at 236. Options 53, 54, 51,
     * 1 and 3 are always written; DNS, domain, NTP, TFTP, boot file and WPAD are left out when
     * unset. All options plus END must fit in the 308 bytes after offset 240.
     */
    private byte[] buildReply(byte[] request, byte[] clientMac, InetAddress yourip, int messageType) throws UnsupportedEncodingException, UnknownHostException
    {
        InetAddress subnetMask = InetAddress.getByName(settings.subnetMask);
        InetAddress router = InetAddress.getByName(settings.gatewayIp);
        String[] dnsServers     = settings.dnsIps;
        String[] ntpServers     = settings.ntpIps;
        String domainName       = settings.defaultDomain;

        int leaseTime = settings.leaseSeconds;

        String tftpServer       = settings.tftpServer;
        String bootFileName     = settings.bootFile;
        String wpadUrl          = settings.wpadUrl;


        byte[] response = new byte[PACKET_SIZE];
        response[0] = 2;                                            // BOOTREPLY
        response[1] = 1;                                            // Ethernet
        response[2] = 6;                                            // HW addruss length (6 for Ethernet)
        response[3] = 0;                                            // hops (relay 단계 수 / 기본은 0)

        System.arraycopy(request, 4, response, 4, 4);       // XID
        response[10] = (byte) 0x80;                                 // Broadcast flag
        System.arraycopy(yourip.getAddress(), 0, response, 16, 4);  // Your IP address

        Arrays.fill(response, 28, 28 + 16, (byte) 0);               // 클라이언트 MAC 복사
        System.arraycopy(clientMac, 0, response, 28, clientMac.length);


        byte[] cookie = {99, (byte) 130, 83, 99};                   // DHCP magic cookie
        System.arraycopy(cookie, 0, response, 236, 4);

        // == Options == //
        int i = 240;

        response[i++] = 53;                                 // DHCP Message Type
        response[i++] = 1;
        response[i++] = messageType == DhcpMessageType.DHCP_DISCOVER ? (byte) 2 : (byte) 5; // OFFER = 2, ACK = 5

        // Server Identifier is listenIp, the same address the broadcast socket sends from.
        i = putAddressOption(response, i, 54, InetAddress.getByName(settings.listenIp));  // Server Identifier

        response[i++] = 51; // Lease Time
        response[i++] = 4;
        // Big-endian 32-bit seconds: 86400 becomes 00 01 51 80.
        response[i++] = (byte) (leaseTime >> 24);
        response[i++] = (byte) (leaseTime >> 16);
        response[i++] = (byte) (leaseTime >> 8);
        response[i++] = (byte) (leaseTime);

        i = putAddressOption(response, i, 1, subnetMask);  // Subnet Mask
        i = putAddressOption(response, i, 3, router);      // Router / Gateway

        i = putAddressListOption(response, i, 6, dnsServers);      // DNS Servers
        i = putStringOption(response, i, 15, domainName);          // Domain Name
        i = putAddressListOption(response, i, 42, ntpServers);     // NTP Servers

        i = putStringOption(response, i, 66, tftpServer);          // TFTP Server Name
        i = putStringOption(response, i, 67, bootFileName);        // 부팅 파일명
        i = putStringOption(response, i, 252, wpadUrl);            // WPAD URL


        response[i++] = (byte) 0xFF; // END

        // Trims to the bytes written; with only the five fixed options this is 240 + 27 + 1 = 268
        // bytes.
        return Arrays.copyOf(response, i);
    }


    /**
     * Writes the code, length 4 and the first four bytes of the address, so it expects IPv4, and
     * returns the index after the value.
     */
    private int putAddressOption(byte[] array, int i, int optionCode, InetAddress addr)
    {
        byte[] b = addr.getAddress();
        array[i++] = (byte) optionCode;
        array[i++] = 4;
        System.arraycopy(b, 0, array, i, 4);
        return i + 4;
    }


    /**
     * Null or empty writes nothing. Otherwise the length byte is 4 per address, so two DNS servers
     * give 6 8 followed by 8 address bytes. Each entry goes through InetAddress.getByName, whose
     * UnknownHostException reaches run's per-packet catch.
     */
    private int putAddressListOption(byte[] array, int i, int optionCode, String[] ips) throws UnknownHostException
    {
        if (ips == null || ips.length == 0) {
            return i;
        }

        array[i++] = (byte) optionCode;
        array[i++] = (byte) (ips.length * 4);

        for(String ip : ips) {
            byte[] b = InetAddress.getByName(ip).getAddress();
            System.arraycopy(b, 0, array, i, 4);
            i += 4;
        }

        return i;
    }


    /**
     * Empty values are skipped. The length byte is the ASCII byte count, so lan becomes 15 3 l a
     * n; characters outside US-ASCII become '?' in getBytes.
     */
    private int putStringOption(byte[] array, int i, int optionCode, String value) throws UnsupportedEncodingException
    {
        if( StringUtils.isEmpty(value) ) {
            return i;
        }

        byte[] bytes = value.getBytes("US-ASCII");
        array[i++] = (byte) optionCode;
        array[i++] = (byte) bytes.length;

        System.arraycopy(bytes, 0, array, i, bytes.length);

        return i + bytes.length;
    }


    /**
     * Each byte prints as two upper-case hex digits plus a colon, and the last colon is cut off,
     * so a 6-byte MAC yields 17 characters.
     */
    private String formatMacBytes(byte[] mac)
    {
        StringBuilder sb = new StringBuilder();
        for (byte b : mac) {
            sb.append(String.format("%02X:", b));
        }

        return sb.substring(0, sb.length() - 1);
    }


}
