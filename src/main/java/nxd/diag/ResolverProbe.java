package nxd.diag;

import nxd.dns.DnsQueryBuilder;

import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Message;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.Type;

/**
 * Sends three fixed A queries through an ExtendedResolver built over the given servers and prints the
 * full replies.
 */
public class ResolverProbe
{
  public static void main(String[] args) throws Exception { probeResolvers(args); }

  public static void probeResolvers(String[] args) throws Exception
  {
    {
      String[] dnsServers = args != null && args.length > 0 ? args : new String[] { "127.0.0.2" };
      // ExtendedResolver spreads queries across the servers and retries on another one, so a
      // reply shows that at least one server answered.
      Resolver resolver = new ExtendedResolver(dnsServers);
      resolver.setTimeout(6);

      Message response = resolver.send(DnsQueryBuilder.newQuery("google.com", Type.A));
      System.out.println(response);

      Message response1 = resolver.send(DnsQueryBuilder.newQuery("yahoo.com", Type.A));
      System.out.println(response1);

      Message response2 = resolver.send(DnsQueryBuilder.newQuery("cnn.com", Type.A));
      System.out.println(response2);
    }

  }
}
