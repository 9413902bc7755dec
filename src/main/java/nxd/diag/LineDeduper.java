/*
 * Prints the lines of a UTF-8 file in their original order, keeping only the first occurrence of
 * each, then prints how many lines it printed.
 */
package nxd.diag;

import java.util.HashMap;
import java.util.Map;

import dbutil.lib.FileUtil;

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
      for (String line: lines)
      {
        if (map.containsKey(line)) { continue; }

        map.put(line, "");
        System.out.printf("%s\n", line);
        j++;
      }
      System.out.println(j);
    }
  }
}
