package nxd.diag;

import java.util.ArrayList;

import dbutil.lib.FileUtil;
import dbutil.lib.StringUtils;

/**
 * Diagnostic that rewrites "id -> text" dictionary lines so every dotted id part is zero-padded to
 * three digits; lines without an arrow pass through unchanged.
 */
public class DictFormatter
{
  public static void main(String[] args) { formatDictionary(args); }

  public static void formatDictionary(String[] args)
  {
    String[] lines;
    lines = FileUtil.readLines("C:/proj-1234/01-afilter/lang/kr/dict.txt");
    ArrayList<String> entries = new ArrayList<>();
    for (String s1 : lines)
    {
      if (!s1.contains("->"))
      {
        System.out.println(s1);
        continue;
      }
      String[] parts = s1.split("->", -1);
      StringUtils.trimAll(parts);

      // Zero-pad each dotted id part to three digits
      String[] fields = parts[0].split("\\.");
      for (int i2=0; i2<fields.length; i2++)
      {
        String s2 = fields[i2];
        // Parts of three or more characters are kept as they are, so "1.22.333" becomes
        // "001.022.333"; an empty part stays empty.
        if (s2.length() == 1) { s2 = "00" + s2; }
        else if (s2.length() == 2) { s2 = "0" + s2; }
        fields[i2] = s2;
      }
      String s2 = StringUtils.join(fields, ".");
      // Only parts[1] is kept, so any text after a second "->" on the line is dropped.
      String s3 = String.format("%s -> %s", s2, parts[1]);

      System.out.println(s3);
    }
  }
}
