package nxd.dao;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.codec.binary.Base64;

import admin.AppConfig;
import dbutil.lib.Database;
import dbutil.lib.FileUtil;
import dbutil.lib.RowSet;
import dbutil.lib.StringUtils;

/**
 * The block, login, welcome and password pages, kept Base64-encoded in the block_page row and
 * served from the webapp folder as block,block.jsp, block,login.jsp, block,welcome.jsp and
 * block,password.jsp. An empty page has no file (no password page: no password change).
 */
public class BlockPageDao extends FirstDao {
    /**
     * Each name gives both the column and the file: "login" reads login_page and writes
     * block,login.jsp.
     */
    private static final String[] PAGES = { "block", "login", "welcome", "password" };

    /**
     * Writes the pages of the block_page row into the webapp folder.
     */
    public void writeCache() {
        String webDir = AppConfig.getInstance().getWebappDir();

        try (Database db = DaoUtil.getDbConfig();
                RowSet rs = db.queryRowSet("select * from block_page")) {
            if (rs == null) {
                logger.error("BPDwC, No block_page row!");
                return;
            }
            for (String page : PAGES) {
                String path = webDir + "/block," + page + ".jsp";
                String encoded = rs.getString(page + "_page");
                if (StringUtils.isBlank(encoded)) {
                    // A blank page deletes its file, so an old copy isn't served.
                    FileUtil.delete(path);
                    continue;
                }
                try {
                    // Overwrites any existing file. A page that fails is logged, and the remaining
                    // pages are still written.
                    Files.write(Paths.get(path), Base64.decodeBase64(encoded));
                } catch (Exception ex) {
                    logger.error("BPDwC, Couldn't write {}! - {}", path, ex.toString());
                }
            }
        }
    }
}
