package admin;

import dbutil.lib.Database;

public class TableUtil {

    /**
     * Whether the named database (a DbPool name such as "config") has the table; the name is
     * compared without regard to case.
     */
    public static boolean tableExists(String dbName, String table) {
        try (Database db = DbPool.get(dbName)) {
            // An unknown database name gives false rather than an error.
            if (db == null) {
                return false;
            }
            // upper() on both sides makes "Users" and "USERS" match the same table.
            return db.queryInt("select count(*) from information_schema.tables where upper(table_name) = upper(?)", table) > 0;
        }
    }
}
