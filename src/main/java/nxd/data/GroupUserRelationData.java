package nxd.data;

/**
 * A user outside a group, with the name of the group it is in ("" when it is in none).
 */
public class GroupUserRelationData {

    public int userId = 0;
    /**
     * The group the user is in now, not the group being edited.
     */
    public int groupId = 0;
    public String userName = "";
    public String groupName = "";
}
