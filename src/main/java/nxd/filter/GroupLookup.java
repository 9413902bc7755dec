package nxd.filter;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nxd.policy.Group;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The groups of table grp with their parent links from grp_grp. ConfigLoader.loadGrp fills a
 * pending set with add() and addParent(); rebuild() links the parents and publishes the set in
 * one step, so DNS workers always see a whole set.
 */
public class GroupLookup {

    private static GroupLookup instance = null;

    /** Remaining time when no free-time boundary comes sooner, in seconds. */
    public static final int MAX_REMAINING_TIME = 3600;

    private Logger logger = null;

    /**
     * volatile and never changed after publishing, so readers need no lock.
     */
    private volatile Map<Integer, Group> groupsById = null;
    private volatile Map<String, Group> groupsByName = null;

    private Map<Integer, Group> pendingGroups = null;
    private List<int[]> pendingParents = null;

    private GroupLookup() {
        this.logger = LoggerFactory.getLogger(this.getClass());
        this.groupsById = Collections.emptyMap();
        this.groupsByName = Collections.emptyMap();
        this.pendingGroups = new HashMap<>();
        this.pendingParents = new ArrayList<>();
    }

    public static synchronized GroupLookup getInstance() {
        if (instance == null) {
            instance = new GroupLookup();
        }
        return instance;
    }

    public synchronized void add(Group g) {
        this.pendingGroups.put(g.groupId, g);
    }

    public synchronized void addParent(int childId, int parentId) {
        this.pendingParents.add(new int[] {childId, parentId});
    }

    /**
     * Links each child to its parents (a child's getGroupsByName() holds its parents) and swaps
     * the pending set in. Links to unknown groups are skipped.
     */
    public synchronized void rebuild() {
        Map<Integer, Group> byId = this.pendingGroups;
        Map<String, Group> byName = new HashMap<>();
        for (int[] link : this.pendingParents) {
            Group child = byId.get(link[0]);
            Group parent = byId.get(link[1]);
            // A link naming an unknown group or the group itself is dropped.
            if (child == null || parent == null || child == parent) {
                continue;
            }
            child.addGroup(parent);
        }
        for (Group g : byId.values()) {
            if (g.groupName != null) {
                // Keys are lower case, as getGroupId looks up; of groups sharing a name only one
                // is kept.
                byName.put(g.groupName.toLowerCase(), g);
            }
        }
        this.groupsById = byId;
        this.groupsByName = byName;
        this.pendingGroups = new HashMap<>();
        this.pendingParents = new ArrayList<>();
    }

    public Group getGroup(int groupId) {
        return this.groupsById.get(groupId);
    }

    /**
     * The id of the named group (case ignored), or 0 if there is none.
     */
    public int getGroupId(String groupName) {
        if (groupName == null) {
            return 0;
        }
        Group g = this.groupsByName.get(groupName.toLowerCase());
        return g == null ? 0 : g.groupId;
    }

    /**
     * Seconds until the free-time window of the group starts or ends, at most
     * MAX_REMAINING_TIME; MAX_REMAINING_TIME for group 0, an unknown group or one without a window.
     */
    public int getRemainingTime(int groupId) {
        Group g = this.groupsById.get(groupId);
        if (g == null) {
            return MAX_REMAINING_TIME;
        }
        int start = toMinuteOfDay(g.freeTimeStart);
        int end = toMinuteOfDay(g.freeTimeEnd);
        // Equal start and end means no window.
        if (start < 0 || end < 0 || start == end) {
            return MAX_REMAINING_TIME;
        }
        // Time of day in the JVM's default time zone.
        int now = LocalTime.now().toSecondOfDay();
        // The nearer boundary counts, e.g. at 08:00 with window 0830-1700: 1800 seconds until the
        // start.
        int remaining = Math.min(secondsUntil(now, start * 60), secondsUntil(now, end * 60));
        return Math.min(remaining, MAX_REMAINING_TIME);
    }

    private static int secondsUntil(int now, int boundary) {
        int diff = boundary - now;
        // A boundary at or before now counts as the next day's, so one exactly now gives 86400,
        // not 0.
        if (diff <= 0) {
            diff += 86400;
        }
        return diff;
    }

    /**
     * "HHmm" (e.g. "0830", "2400") to minutes since midnight, or -1 if it is not in that form.
     */
    private static int toMinuteOfDay(String hhmm) {
        if (hhmm == null || !hhmm.matches("\\d{4}")) {
            return -1;
        }
        int hour = Integer.parseInt(hhmm.substring(0, 2));
        int minute = Integer.parseInt(hhmm.substring(2));
        // Hour 24 is accepted: "2400" gives 1440 % 1440 = 0, midnight.
        if (hour > 24 || minute > 59) {
            return -1;
        }
        return (hour * 60 + minute) % 1440;
    }

    public void dump() {
        for (Group g : this.groupsById.values()) {
            this.logger.info("GroupLookup.dump, {}, parents = {}", g.toString(), g.getLine());
        }
    }

}
