package app.dhcp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import testutil.ServerProcess;

/**
 * The DHCP server started as Main starts it, in a network namespace of its own, and busybox udhcpc
 * in a second namespace, joined by a veth pair: the client's broadcast DISCOVER must reach the
 * server and its REQUEST end in a lease from the range, while the conflict prober (default route on
 * the veth for its broadcast) probes. Both addresses live only inside the namespaces, so nothing
 * reaches a real interface. Needs root, ip and busybox.
 */
class DhcpVethTest {

    private static final String SRV = "nxdtest-srv";
    private static final String CLI = "nxdtest-cli";

    @Test
    void clientOnAVethPeerGetsALeaseFromTheRange() throws Exception {
        // The user name stands in for a root check.
        assumeTrue("root".equals(System.getProperty("user.name")), "needs root");
        // run gives null when a tool is not installed or exits nonzero.
        assumeTrue(run(5, "ip", "-V") != null && run(5, "busybox", "true") != null, "needs ip and busybox");
        // Removes namespaces left by a run that died before its finally.
        deleteNamespaces();
        ServerProcess server = null;
        try {
            for (String cmd : new String[] { "ip netns add " + SRV, "ip netns add " + CLI,
                    "ip -n " + SRV + " link add nxdt-srv type veth peer name nxdt-cli netns " + CLI,
                    "ip -n " + SRV + " addr add 10.199.0.1/24 dev nxdt-srv", "ip -n " + SRV + " link set nxdt-srv up",
                    "ip -n " + SRV + " link set lo up", "ip -n " + SRV + " route add default dev nxdt-srv",
                    "ip -n " + CLI + " addr add 10.199.0.2/24 dev nxdt-cli",
                    "ip -n " + CLI + " link set nxdt-cli up", "ip -n " + CLI + " link set lo up" }) {
                // Splitting on spaces works because no argument holds a space.
                assertTrue(run(10, cmd.split(" ")) != null, cmd);
            }
            // The trailing arguments prefix the server's command, so it runs inside SRV;
            // prevent_conflict=1 starts the prober.
            server = ServerProcess.start(Map.of(), Map.of("conf/dhcp.properties", String.join("\n",
                    "listen_ip=10.199.0.1", "start_ip=10.199.0.50", "end_ip=10.199.0.60", "subnet_mask=255.255.255.0",
                    "gateway_ip=10.199.0.1", "dns_ip=10.199.0.1", "lease_seconds=3600", "run_dhcp=1", "prevent_conflict=1", "")),
                    "ip", "netns", "exec", SRV);
            // Allows up to 900 × 100 ms = 90 s for startup.
            for (int i = 0; i < 900 && !server.log().contains("DHCP server running"); i++) {
                Thread.sleep(100);
            }
            assertTrue(server.log().contains("DHCP server running"), server.log());

            // The /bin/true script leaves the interface untouched; -t 5 tries 3 s apart fit within
            // the 40 s limit.
            String out = run(40, "ip", "netns", "exec", CLI, "busybox", "udhcpc", "-i", "nxdt-cli", "-n", "-q", "-f",
                    "-s", "/bin/true", "-t", "5", "-T", "3");
            // String.valueOf turns a null output into "null", so find fails with a message instead
            // of throwing.
            Matcher m = Pattern.compile("lease of 10\\.199\\.0\\.(\\d+) obtained").matcher(String.valueOf(out));
            assertTrue(m.find(), out + "\n" + server.log());
            int last = Integer.parseInt(m.group(1));
            assertTrue(last >= 50 && last <= 60, m.group());
            // the prober's first 2-s round overlapped that exchange; our own broadcast replies are no other server
            assertFalse(server.log().contains("another DHCP server"), server.log());
        } finally {
            if (server != null) {
                server.stop();
            }
            deleteNamespaces();
        }
    }

    private static void deleteNamespaces() throws Exception {
        run(10, "ip", "netns", "del", SRV);
        run(10, "ip", "netns", "del", CLI);
    }

    /** The command's output if it ended with 0 within the given seconds, else null. */
    private static String run(int seconds, String... command) throws Exception {
        Process p;
        try {
            p = new ProcessBuilder(List.of(command)).redirectErrorStream(true).start();
        } catch (java.io.IOException notInstalled) {
            return null;
        }
        // A command still running after the limit is killed and counts as failed.
        if (!p.waitFor(seconds, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            return null;
        }
        String out = new String(p.getInputStream().readAllBytes());
        return p.exitValue() == 0 ? out : null;
    }
}
