package nxd.ldapsync;

/**
 * Counts of one LDAP import, by table: added, deleted and failed rows.
 */
public class SyncStats {
    public int usersAdded = 0;
    public int usersDeleted = 0;
    public int usersFailed = 0;
    public int groupsAdded = 0;
    public int groupsDeleted = 0;
    public int groupsFailed = 0;
    public int userGroupsAdded = 0;
    public int userGroupsDeleted = 0;
    public int userGroupsFailed = 0;
    public int groupGroupsAdded = 0;
    public int groupGroupsDeleted = 0;
    public int groupGroupsFailed = 0;

    /**
     * The summary shown to the admin after an import.
     */
    @Override
    public String toString() {
        // The arguments follow the field order: added, deleted and failed for each table.
        return String.format("Users: %d added, %d deleted, %d failed. Groups: %d added, %d deleted, %d failed."
                + " User-group links: %d added, %d deleted, %d failed. Group-group links: %d added, %d deleted, %d failed.",
                usersAdded, usersDeleted, usersFailed, groupsAdded, groupsDeleted, groupsFailed,
                userGroupsAdded, userGroupsDeleted, userGroupsFailed, groupGroupsAdded, groupGroupsDeleted, groupGroupsFailed);
    }
}
