package nxd.data;

/**
 * The settings row of table policy_globlist.
 */
public class PolicyGloblistData {

    /**
     * No text fields, so this class has no sanitize().
     */
    public boolean adRemove = false;
    public boolean blockAds = false;
    public boolean blockPhimal = false;
    public boolean blockPorn = false;
}
