/*
 * Reads a dictionary file of "id -> text" lines and prints each one with every dotted id part
 * zero-padded to three digits, so "3.12.100 -> Hi" becomes "003.012.100 -> Hi". Lines without "->"
 * are printed unchanged.
 */
package nxd.diag;

import java.util.ArrayList;

import dbutil.lib.FileUtil;
import dbutil.lib.StringUtils;

public class DictFormatter
{
  public static void main(String[] args) { formatDictionary(args); }

  public static void formatDictionary(String[] args)
  {
    String[] lines;
    lines = FileUtil.readLines("C:/proj-1234/01-afilter/lang/kr/dict.txt");
    ArrayList<String> entries = new ArrayList<>();
    for (String line : lines)
    {
      if (!line.contains("->"))
      {
        System.out.println(line);
        continue;
      }
      // The -1 limit keeps trailing empty fields, so a line ending in "->" still gives an empty
      // parts[1].
      String[] parts = line.split("->", -1);
      StringUtils.trimAll(parts);

      // Zero-pad each dotted id part to three digits
      String[] fields = parts[0].split("\\.");
      for (int i=0; i<fields.length; i++)
      {
        String field = fields[i];
        if (field.length() == 1) { field = "00" + field; }
        else if (field.length() == 2) { field = "0" + field; }
        fields[i] = field;
      }
      String id = StringUtils.join(fields, ".");
      System.out.println(String.format("%s -> %s", id, parts[1]));
    }
  }
}
