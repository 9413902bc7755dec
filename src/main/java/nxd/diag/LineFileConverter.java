/*
 * Writes a copy of each file in the directory into a res subfolder, with duplicate lines removed
 * by StringUtils.distinct and the rest joined with CRLF.
 */
package nxd.diag;

import dbutil.lib.FileUtil;
import dbutil.lib.StringUtils;

public class LineFileConverter
{
  public static void main(String[] args) { convertLineFiles(args); }

  public static void convertLineFiles(String[] args)
  {
    String[] files;

    String root_dir = "c:/imsi/uniq-line-files";
    files = FileUtil.listFiles(root_dir);
    for (String file: files)
    {
      // The first "uniq-line-files/" in the path gains "res/", so .../uniq-line-files/a.txt
      // becomes .../uniq-line-files/res/a.txt.
      String resFile = file.replaceFirst("uniq-line-files/", "uniq-line-files/res/");
      System.out.printf("%s -> %s\n", file, resFile);

      String[] lines = FileUtil.readFileLines(file, "UTF-8");
      String[] distinctLines = StringUtils.distinct(lines);
      String text = StringUtils.join(distinctLines, "\r\n");
      FileUtil.writeFile(resFile, text, "UTF-8");
    }
  }
}
