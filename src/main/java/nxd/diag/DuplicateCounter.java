/*
 * Counts how often each line of a text file occurs, then prints the set of lines seen more than
 * once and the number of distinct lines.
 */
package nxd.diag;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import dbutil.lib.FileUtil;

public class DuplicateCounter
{
  public static void main(String[] args) { countDuplicates(args); }

  public static void countDuplicates(String[] args)
  {
    String[] lines;
    lines = FileUtil.readLines("c:/imsi/imsi.txt");
    Map<String, Integer> m = new HashMap<>();
    // Lines must match exactly to count as the same, and empty lines are counted too.
    for (String str : lines)
    {
      if (m.containsKey(str))
        m.put(str, m.get(str) + 1);
      else
        m.put(str, 1);
    }
    Set<String> duplicates = new HashSet<>();
    for (Map.Entry<String, Integer> entry : m.entrySet())
    {
      if (entry.getValue() > 1)
        duplicates.add(entry.getKey());
    }
    System.out.println("Duplicate strings: " + duplicates);
    System.out.println("Number of unique strings: " + m.size());
  }
}
