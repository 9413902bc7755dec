/*
 * Sends each line of a text file as an A query to one DNS server (the first argument, or a
 * loopback default) and prints the answers under each domain. It then prints two sorted lists:
 * every queried name plus any answer that is not an IP address, and every IP address found,
 * ordered by octet value.
 */
package nxd.diag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import nxd.dns.DnsQueryBuilder;
import dbutil.lib.FileUtil;
import dbutil.lib.InputValidator;
import dbutil.lib.StringUtils;

import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

public class DomainResolver
{
  public static void main(String[] args) { resolveDomains(args); }

  public static void resolveDomains(String[] args)
  {
    String[] lines;
    lines = FileUtil.readLines("c:/imsi/imsi.txt");
    Map<String, String> t_domains = new HashMap<>();
    Map<String, String> t_hosts = new HashMap<>();
    try
    {
      // If building the resolver fails, the outer catch swallows the error and the method goes on
      // to print the lists, which are empty.
      SimpleResolver res = new SimpleResolver(args != null && args.length > 0 ? args[0] : "127.0.0.2");
      // dnsjava's int setTimeout counts seconds, so each query waits up to six seconds.
      res.setTimeout(6);

      for (String line: lines)
      {
        String domain = line.trim();
        try
        {
        // The name is listed before the query, so it appears in the domain list even if the lookup
        // fails.
        t_domains.put(domain, "");
        System.out.println("\n" + domain);
        Message query = DnsQueryBuilder.newQuery(domain, Type.A);
        Message resp = res.send(query);

        if (resp.getRcode() == Rcode.NXDOMAIN)
        {
          System.out.println("\tNXDOMAIN");
        }
        else if (resp.getRcode() == Rcode.NOERROR)
        {
          Record[] recs = resp.getSectionArray(Section.ANSWER);
          if (recs == null) { continue; }
          for (Record rec : recs)
          {
            String rdata = rec.rdataToString();
            if (InputValidator.isIpAddress(rdata))
              t_hosts.put(rdata, "");
            else
              t_domains.put(rdata.replaceFirst("\\.$", ""), "");
            System.out.println("\t" +  rec.rdataToString());
          }
        }
        }
        // A failed lookup is shown under its domain and the next domain is tried.
        catch(Exception ex) { System.out.println("\t" + ex); }
      }
    }
    catch(Exception ign) {}

    ArrayList<String> l_domains = new ArrayList<>(t_domains.keySet());
    ArrayList<String> l_hosts = new ArrayList<>(t_hosts.keySet());
    Collections.sort(l_domains);
    Collections.sort(l_hosts, new Comparator<String>()
    {
      @Override
      public int compare(String a, String b)
      {
        String[] aParts = a.split("\\.");
        String[] bParts = b.split("\\.");

        for (int i=0; i < Math.min(aParts.length, bParts.length); i++)
        {
          int cmp = Integer.valueOf(aParts[i]).compareTo(Integer.valueOf(bParts[i]));
          if (cmp != 0) { return cmp; }
        }

        return Integer.compare(aParts.length, bParts.length);
      }
    });
    System.out.println("\n\n-- [Domain List]");
    System.out.println(StringUtils.joinList(l_domains, "\n"));
    System.out.println("\n\n [IP List]");
    System.out.println(StringUtils.joinList(l_hosts, "\n"));
  }
}
