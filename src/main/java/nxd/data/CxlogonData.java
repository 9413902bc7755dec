package nxd.data;

/**
 * The cxlogon row: the group new CX logon users join, and whether unknown users are added.
 */
public class CxlogonData {

    public int cxlogonGrpId = 0;
    public boolean cxlogonAddNew = false;

    /**
     * Nothing to clean: there is no text field.
     */
    public void sanitize() {
    }
}
