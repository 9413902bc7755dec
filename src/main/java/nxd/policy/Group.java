/*
 * Describes a user group with its regular and free-time policy, plus a name-keyed map of child
 * groups served through GroupContainer. freeTimeActive changes only when updateFreeTimeState is
 * called with the current time.
 */
package nxd.policy;

import java.util.HashMap;
import java.util.Map;

import dbutil.lib.StringUtils;

public class Group implements GroupContainer {

    public int groupId = 0;
    public String groupName = null;
    public int policyId = 0;
    public int policyPoints = 0;
    public int freeTimePolicyId = 0;
    public int freeTimePolicyPoints = 0;
    public boolean freeTimeActive = false;
    public String freeTimeStart = null;
    public String freeTimeEnd = null;

    /**
     * Child groups keyed by groupName; adding a second group with the same name replaces the
     * first.
     */
    private Map<String, Group> groupsByName = null;

    public Group() {
        this.groupsByName = new HashMap<>();
    }

    @Override
    public String getName() {
        return this.groupName;
    }

    @Override
    public synchronized Map<String, Group> getGroupsByName() {
        // Returns the live map, not a copy, so changes made through it affect this group.
        return this.groupsByName;
    }

    public void addGroup(Group g) {
        this.groupsByName.put(g.groupName, g);
    }

    /**
     * Times are four-digit strings compared as text. When start is after end the window wraps
     * midnight: with start 2200 and end 0600, 2330 and 0530 are active and 1200 is not. Equal
     * start and end, or a missing time, gives inactive, and the end time itself is never inside
     * the window.
     */
    public void updateFreeTimeState(String now) {
        boolean active = false;
        if (StringUtils.isEmpty(this.freeTimeStart)
                || StringUtils.isEmpty(this.freeTimeEnd)) {
            this.freeTimeActive = false;
            return;
        }
        if (this.freeTimeStart.equals(this.freeTimeEnd)) {
            active = false;
        }
        if (this.freeTimeStart.compareTo(this.freeTimeEnd) > 0) {
            if (now.compareTo(this.freeTimeStart) >= 0 && now.compareTo("2400") <= 0) {
                active = true;
            }
            if (now.compareTo("0000") >= 0 && now.compareTo(this.freeTimeEnd) < 0) {
                active = true;
            }
        } else if (now.compareTo(this.freeTimeStart) >= 0
                && now.compareTo(this.freeTimeEnd) < 0) {
            active = true;
        }
        this.freeTimeActive = active;
    }

    @Override
    public String toString() {
        return "Group{id=" + this.groupId
                + ", name=" + this.groupName
                + ", policyId=" + this.policyId
                + ", policyPoints=" + this.policyPoints
                + ", ftPolicyId=" + this.freeTimePolicyId
                + ", ftPolicyPoints=" + this.freeTimePolicyPoints
                + ", freeTimeFlag=" + this.freeTimeActive
                + ", ftStime=" + this.freeTimeStart
                + ", ftEtime=" + this.freeTimeEnd + '}';
    }

}
