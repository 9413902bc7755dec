package nxd.diag;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Random;

/**
 * Sends one DHCPDISCOVER broadcast and reports whether any reply at all arrives before the
 * timeout.
 */
public class DhcpProber
{
  private static boolean isOtherDhcpServerPresent(int timeout, byte[] clientMacAddress) {
    System.out.println("DhcpProber.isOtherDhcpServerPresent, Starting to probe.");
    // Binding the DHCP client port 68 usually needs elevated rights and fails while a local DHCP
    // client holds it; that failure returns false.
    try (DatagramSocket socket = new DatagramSocket(68)) {
      socket.setBroadcast(true);
      socket.setSoTimeout(timeout);
      // Create a DISCOVER DHCP message
      int transId = new Random().nextInt();
      // 548 bytes is the minimum BOOTP/DHCP message size; untouched fields stay zero.
      byte[] discoverData = new byte[548];
      discoverData[0] = 0x01; // Message type: Boot Request
      discoverData[1] = 0x01; // Hardware type: Ethernet
      discoverData[2] = 0x06; // Hardware address length
      discoverData[3] = 0x00; // Hops

      // Transaction ID
      discoverData[4] = (byte) (transId >> 24);
      discoverData[5] = (byte) (transId >> 16);
      discoverData[6] = (byte) (transId >> 8);
      discoverData[7] = (byte) (transId);

      // The broadcast flag asks a server to broadcast its offer, because this client has no
      // address to receive a unicast reply.
      discoverData[10] = (byte) 0x80; // Flags: Broadcast

      // Client MAC address
      System.arraycopy(clientMacAddress, 0, discoverData, 28, clientMacAddress.length);

      // Magic cookie
      discoverData[236] = 99;
      discoverData[237] = -126; // 130 in unsigned
      discoverData[238] = 83;
      discoverData[239] = 99;

      // Option DHCP Discover
      int idx = 240;
      discoverData[idx++] = 53; // DHCP Message Type Option
      discoverData[idx++] = 1;  // Length
      discoverData[idx++] = 1;  // DHCP Discover == 0x1
      discoverData[idx++] = (byte)255; // End Option

      // Broadcast the DHCP Discover message
      DatagramPacket sendPacket = new DatagramPacket(discoverData, discoverData.length, InetAddress.getByName("255.255.255.255"), 67);
      socket.send(sendPacket);

      byte[] receiveData = new byte[1024];
      DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
      // Any datagram arriving on port 68 counts as a server, without checking that its transaction
      // id matches transId.
      socket.receive(receivePacket);

      // If we reach here, it means we received some response before timing out
      return true;
    } catch (SocketTimeoutException ignored) {
      // No response was received within the timeout period
      return false;
    } catch (Exception e) {
      e.printStackTrace();
      // Errors such as a bind failure report false, the same result as no server found.
      return false;
    }
  }


  /**
   * Random six-byte MAC; the first-octet masks make it unicast and locally administered, so it
   * cannot clash with a vendor address.
   */
  private static byte[] randomMacAddress() {
    Random rand = new Random();
    byte[] macAddr = new byte[6];
    rand.nextBytes(macAddr);
    macAddr[0] = (byte) (macAddr[0] & (byte) 254);  // clear the multicast bit and set the locally administered bit
    macAddr[0] = (byte) (macAddr[0] | (byte) 2);
    return macAddr;
  }


  /**
   * Formats bytes as upper-case hex pairs joined by colons, e.g. 02:1A:FF:00:10:3C.
   */
  private static String formatMacAddress(byte[] macAddr) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < macAddr.length; i++) {
      sb.append(String.format("%02X", macAddr[i]));
      if (i < macAddr.length - 1) {
        sb.append(":");
      }
    }
    return sb.toString();
  }


  public static void main(String[] args) { probeDhcp(args); }

  public static void probeDhcp(String[] args) {
    int timeout = 2000; // 2 seconds
    byte[] randomMac = randomMacAddress();
    // The readable form is built here but is not printed or used.
    String readableMacAddress = formatMacAddress(randomMac);

    boolean isPresent = isOtherDhcpServerPresent(timeout, randomMac);
    System.out.println(isPresent);
  }
}
