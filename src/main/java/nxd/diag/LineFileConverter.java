package nxd.diag;

import dbutil.lib.FileUtil;
import dbutil.lib.StringUtils;

/**
 * For each file in the folder, writes a copy with duplicate lines removed into the res/ subfolder,
 * joined with CRLF.
 */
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
      // Only the first occurrence in the path is rewritten, and the res directory has to exist
      // already for the write to succeed.
      String file2 = file.replaceFirst("uniq-line-files/", "uniq-line-files/res/");
      System.out.printf("%s -> %s\n", file, file2);

      String[] bodya = FileUtil.readFileLines(file, "UTF-8");
      String[] body = StringUtils.distinct(bodya);
      String body2 = StringUtils.join(body, "\r\n");
      FileUtil.writeFile(file2, body2, "UTF-8");
    }
  }
}
