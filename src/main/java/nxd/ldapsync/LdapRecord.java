package nxd.ldapsync;

/**
 * A user as LdapAgent reads it from the directory.
 */
public class LdapRecord extends LdapEntry {

    public LdapRecord(int id, String name, String dn) {
        super(name, dn);
        // LdapEntry's constructor leaves the id 0, so it is set afterwards.
        this.id = id;
    }
}
