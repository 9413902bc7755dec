package nxd.diag;

import java.util.HashMap;
import java.util.Map;

import dbutil.lib.FileUtil;

/**
 * Prints each distinct line in its first-seen order, then the number of distinct lines.
 */
public class LineDeduper
{
  public static void main(String[] args) { dedupeLines(args); }

  public static void dedupeLines(String[] args)
  {
    String[] lines;
    Map<String, String> map = new HashMap<>();
    {
      lines = FileUtil.loadLines("c:/imsi/08/dd.txt", "UTF-8");
      int j=0;
      for (String a_i: lines)
      {
        String site = a_i;
        // Matching is exact, so lines that differ only in whitespace or case are kept as separate
        // lines.
        if (map.containsKey(site)) { continue; }

        map.put(site, "");
        System.out.printf("%s\n", site);
        j++;
      }
      System.out.println(j);
    }
  }
}
