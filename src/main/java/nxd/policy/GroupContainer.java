package nxd.policy;

import java.util.Map;

/**
 * Something with a name that holds groups by name: a group holds its parent groups, a user the
 * groups it belongs to.
 */
public interface GroupContainer {

    String getName();

    Map<String, Group> getGroupsByName();

    /**
     * The names of the held groups joined with ",", e.g. "staff,admins"; "" when there are none.
     */
    default String getLine() {
        // Names come in the map's iteration order; UserInfo's LinkedHashMap gives the order in
        // which groups were added.
        return String.join(",", this.getGroupsByName().keySet());
    }

}
