package nxd.filter;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;

import nxd.policy.Policy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The policies of table policy by id. ConfigLoader.loadPolicy clears and refills it while holding
 * its lock; readers take the same lock, so they never see it half filled.
 */
public class PolicyStore {

    private static PolicyStore instance = null;

    private static final DateTimeFormatter HHMM = DateTimeFormatter.ofPattern("HHmm");

    private Logger logger = null;

    private Map<Integer, Policy> policies = null;

    /** The minute (epoch ms / 60000) the block-time windows were last evaluated in; -1 forces it. */
    private long windowMinute = -1;

    private PolicyStore() {
        this.logger = LoggerFactory.getLogger(this.getClass());
        this.policies = new LinkedHashMap<>();
    }

    public static synchronized PolicyStore getInstance() {
        if (instance == null) {
            instance = new PolicyStore();
        }
        return instance;
    }

    public synchronized void clear() {
        this.policies.clear();
        // -1 never equals a real minute, so the next getPolicy re-evaluates every window.
        this.windowMinute = -1;
    }

    public synchronized void add(Policy p) {
        this.policies.put(p.policyId, p);
        // A new or replaced policy gets its block-time window on the next getPolicy, not up to a
        // minute later.
        this.windowMinute = -1;
    }

    /**
     * The policy with this id, or null if there is none. Block-time windows are brought up to date
     * once a minute.
     */
    public synchronized Policy getPolicy(int policyId) {
        // All windows are updated together under the lock, at most once per clock minute. HHmm
        // gives "0905" at 9:05.
        long minute = System.currentTimeMillis() / 60000;
        if (minute != this.windowMinute) {
            String now = LocalTime.now().format(HHMM);
            for (Policy p : this.policies.values()) {
                p.updateBtWindow(now);
            }
            this.windowMinute = minute;
        }
        return this.policies.get(policyId);
    }

    public synchronized void dump() {
        for (Policy p : this.policies.values()) {
            this.logger.info("PolicyStore.dump, {}", p.toString());
        }
    }

}
