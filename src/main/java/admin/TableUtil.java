package admin;

import dbutil.lib.Database;

public class TableUtil {

    /**
     * Whether the named database (a DbPool name such as "config") has the table; the name is
     * compared without regard to case.
     */
    public static boolean tableExists(String db, String table) {
        try (Database d = DbPool.get(db)) {
            if (d == null) {
                return false;
            }
            return d.queryInt("select count(*) from information_schema.tables where upper(table_name) = upper(?)", table) > 0;
        }
    }
}
