package nxd.policy;

import java.util.BitSet;

/**
 * Globlist mode (category source 8): the categories blocked for everyone, from table
 * policy_globlist. Each setter publishes a new set, so DNS workers never read one being changed.
 */
public class GlobalCategories {

    private static GlobalCategories instance = null;

    /** The three Globlist categories, in the order of policy_globlist's columns. */
    public static final int CATEGORY_ADS = 1;
    public static final int CATEGORY_PHIMAL = 39;
    public static final int CATEGORY_PORN = 41;

    /**
     * Replaced, never changed in place once published; volatile, so the workers see the new set.
     */
    public volatile BitSet categories = null;
    public boolean adRemove = false;

    private GlobalCategories() {
        // Starts empty, so nothing is blocked until a setter runs.
        this.categories = new BitSet();
    }

    public static synchronized GlobalCategories getInstance() {
        if (instance == null) {
            instance = new GlobalCategories();
        }
        return instance;
    }

    public void setBlockAds(boolean block) {
        this.setCategory(CATEGORY_ADS, block);
    }

    public void setBlockPhimal(boolean block) {
        this.setCategory(CATEGORY_PHIMAL, block);
    }

    public void setBlockPorn(boolean block) {
        this.setCategory(CATEGORY_PORN, block);
    }

    /**
     * Copy, change, publish. synchronized so that two setters at once don't both copy the old set
     * and lose one change.
     */
    private synchronized void setCategory(int categoryId, boolean block) {
        BitSet next = (BitSet) this.categories.clone();
        next.set(categoryId, block);
        this.categories = next;
    }

}
