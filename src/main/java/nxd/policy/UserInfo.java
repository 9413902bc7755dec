package nxd.policy;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;

import nxd.data.FreeTimeRegistry;

/**
 * One user as the DNS path sees it: a row of table user plus the groups it belongs to (directly
 * or through parent groups). Filled by ConfigLoader.loadUser through LoginSessionRegistry.
 */
public class UserInfo implements GroupContainer {

    /** policyMode of work time: the work-time policies apply. */
    public static final int POLICY_MODE_WORK_TIME = 0;
    /** policyMode of free time: the free-time policies apply. */
    public static final int POLICY_MODE_FREE_TIME = 1;

    /** The policy of users with none of their own and no group (deleted policies fall back to it). */
    public static final int DEFAULT_POLICY_ID = 1;

    private static final DateTimeFormatter HHMM = DateTimeFormatter.ofPattern("HHmm");

    public int id = 0;
    public String username = "";
    public String token = "";
    public int policyId = 0;
    public int ftPolicyId = 0;
    /** Epoch seconds; 0 or less means the account never expires. */
    public int expireTime = 0;
    public boolean bypassFilter = false;

    /**
     * Insertion order is kept, because it decides ties in getPolicyIds and the order of getLine.
     */
    private Map<String, Group> groupsByName = null;

    public UserInfo() {
        this.groupsByName = new LinkedHashMap<>();
    }

    @Override
    public String getName() {
        return this.username;
    }

    @Override
    public Map<String, Group> getGroupsByName() {
        return this.groupsByName;
    }

    /**
     * Adds a group the user belongs to. Called while the registry builds its user set, before the
     * user is published to the DNS workers.
     */
    public void addGroup(Group g) {
        // Keyed by name, so a second group with the same name replaces the first.
        this.groupsByName.put(g.groupName, g);
    }

    public boolean inGroup(int groupId) {
        for (Group g : this.groupsByName.values()) {
            if (g.groupId == groupId) {
                return true;
            }
        }
        return false;
    }

    /**
     * [0] is the policy to apply, [1] the id of the group it comes from (0 when it is the user's
     * own). Among the user's groups that have a policy, the one with the most points wins; a group
     * uses its free-time policy in global free time (isFreeTime) or inside its own free-time
     * window. A user with no such group gets its own policy (work-time or free-time by
     * isFreeTime), and one with none of its own the default policy.
     */
    public int[] getPolicyIds(int policyMode) {
        boolean freeTime = isFreeTime(policyMode);
        // "HHmm": for example, 09:05 gives "0905", the form handed to updateFreeTimeState.
        String now = LocalTime.now().format(HHMM);
        Group best = null;
        int bestPolicyId = 0;
        int bestPoints = 0;
        for (Group g : this.groupsByName.values()) {
            // Runs before freeTimeActive is read below, with the same now for every group.
            g.updateFreeTimeState(now);
            boolean groupFreeTime = freeTime || g.freeTimeActive;
            int pid = groupFreeTime ? g.freeTimePolicyId : g.policyId;
            int points = groupFreeTime ? g.freeTimePolicyPoints : g.policyPoints;
            // Strict ">" means that on equal points the group met first keeps the win. A group
            // with no policy for this time (0) is skipped, whatever its points.
            if (pid > 0 && (best == null || points > bestPoints)) {
                best = g;
                bestPolicyId = pid;
                bestPoints = points;
            }
        }
        if (best != null) {
            return new int[] {bestPolicyId, best.groupId};
        }
        // The user's own policy follows only global free time; the groups' own windows do not
        // apply to it.
        int ownPolicyId = freeTime ? this.ftPolicyId : this.policyId;
        if (ownPolicyId > 0) {
            return new int[] {ownPolicyId, 0};
        }
        // This is also what a user with no policies and no groups gets.
        return new int[] {DEFAULT_POLICY_ID, 0};
    }

    /**
     * Free time for every user: policyMode says so, or now is inside a window of table free_time.
     */
    public static boolean isFreeTime(int policyMode) {
        return policyMode == POLICY_MODE_FREE_TIME || FreeTimeRegistry.getInstance().isFreeTime();
    }

    public int getPolicyId(int policyMode) {
        return this.getPolicyIds(policyMode)[0];
    }

    @Override
    public String toString() {
        return "UserInfo{id=" + this.id
                + ", name=" + this.username
                + ", policyId=" + this.policyId
                + ", ftPolicyId=" + this.ftPolicyId
                + ", expDate=" + this.expireTime
                + ", groups=" + this.getLine() + '}';
    }

}
