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
      for (String line: lines)
      {
        if (!line.contains("<a href=")) { continue; }

        String link = StringUtils.between(line, "<a href=\"http", "target=\"_blank");
        if (StringUtils.isEmpty(link) || link.contains("makeawebsitehub")) { continue; }

        System.out.println(link);
        // Strips the rest of the scheme ("://" or "s://") with a leading "w", "ww" or "www" label
        // (with an optional digit) and drops everything from the first "/", "?" or quote.
        String site = link.replaceAll("^s?://(ww?w?\\d?\\.)?|[/?\"].*$", "");
        if (map.containsKey(site)) { continue; }

        map.put(site, "");
        System.out.printf("%s\n", site);
        j++;
      }
      System.out.println(j);
    }
  }
}
