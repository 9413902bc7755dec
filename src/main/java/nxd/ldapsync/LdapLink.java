package nxd.ldapsync;

import java.util.Objects;

/**
 * A membership: user (left) in group (right), or child group (left) in parent group (right).
 * Equal when both names are; the ids are 0 on the directory side and are filled in later.
 */
public class LdapLink {
    public int leftId = 0;
    public int rightId = 0;
    public String leftName = "";
    public String rightName = "";

    public LdapLink(String leftName, String rightName) {
        this.leftName = leftName;
        this.rightName = rightName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LdapLink)) {
            return false;
        }
        LdapLink l = (LdapLink) o;
        // The ids are left out, so directory links (ids 0) and database links with the same names
        // are equal.
        return Objects.equals(leftName, l.leftName) && Objects.equals(rightName, l.rightName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(leftName, rightName);
    }

    @Override
    public String toString() {
        return String.format("LdapLink{%s(%d) -> %s(%d)}", leftName, leftId, rightName, rightId);
    }
}
