package nxd.diag;

import java.util.HashMap;
import java.util.Map;

import dbutil.lib.FileUtil;
import dbutil.lib.StringUtils;

/**
 * Pulls the host part out of "<a href=\"http..." links, prints each distinct host once, and then
 * prints how many there were.
 */
public class HrefHostExtractor
{
  public static void main(String[] args) { extractHosts(args); }

  public static void extractHosts(String[] args)
  {
    String[] lines;
    Map<String, String> map = new HashMap<>();
    {
      lines = FileUtil.loadLines("c:/imsi/ximsi.txt", "UTF-8");
      int j=0;
      for (String a_i: lines)
      {
        if (!a_i.contains("<a href=")) { continue; }

        String a_i2 = StringUtils.between(a_i, "<a href=\"http", "target=\"_blank");
        if (StringUtils.isEmpty(a_i2) || a_i2.contains("makeawebsitehub")) { continue; }

        System.out.println(a_i2);
        // Strips the rest of the scheme ("://" or "s://") with a leading "w", "ww" or "www" label
        // (with an optional digit) and drops everything from the first "/", "?" or quote.
        String site = a_i2.replaceAll("^s?://(ww?w?\\d?\\.)?|[/?\"].*$", "");
        if (map.containsKey(site)) { continue; }

        map.put(site, "");
        System.out.printf("%s\n", site);
        j++;
      }
      System.out.println(j);
    }
  }
}
