/*
 * Scans one page source for translate("...") calls and prints each quoted text next to a new id
 * made of a fixed prefix plus a running number, which starts at 401, giving "003.001.401 -> text".
 */
package nxd.diag;

import dbutil.lib.FileUtil;
import dbutil.lib.StringUtils;

public class TranslateExtractor
{
  public static void main(String[] args) { extractTranslations(args); }

  public static void extractTranslations(String[] args)
  {
    String[] lines;

    String bdir = "C:/proj-1234/02-bfilter/guipack/sandwatch-nc/";
    String fname = "signup.jsp";
    String prefix = "003.001.";
    {
      lines = FileUtil.readLines(bdir+fname);
      int j = 400;
      for (String line: lines)
      {
        if (line.contains("translate(\"") == false) { continue; }

        // Every translate("...") call on the line gets its own id.
        for (int at = line.indexOf("translate(\""); at >= 0; at = line.indexOf("translate(\"", at + 1))
        {
        // The counter keeps running across lines, so no two calls get the same id within a run.
        String id = prefix + String.format("%03d", ++j);
        String trans = StringUtils.between(line.substring(at), "translate(\"", "\")");
        System.out.println(id + " -> " + trans);
        }
      }
    }
  }
}
