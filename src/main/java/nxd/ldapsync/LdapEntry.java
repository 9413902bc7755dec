package nxd.ldapsync;

import java.util.Objects;

/**
 * One user or group, from the directory (id 0, dn set) or from the database (id set, dn ""). Two
 * entries are equal when their names are, so the directory and database sides of one name match.
 */
public class LdapEntry {
    public int id = 0;
    public String name = "";
    public String dn = "";

    public LdapEntry(String name, String dn) {
        this.name = name;
        this.dn = dn;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LdapEntry)) {
            return false;
        }
        // Only the name counts; id and dn are ignored. So a set holds one entry per name, and new
        // LdapEntry(name, "") can probe it.
        return Objects.equals(name, ((LdapEntry) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return String.format("LdapEntry{id=%d, name=%s, dn=%s}", id, name, dn);
    }
}
