package nxd.data;

/**
 * One category: from the category table, or from the default or built-in list (systemFlag).
 */
public class CategoryData {

    public int id = 0;
    public String name = "";
    public String description = "";
    /**
     * True for a category from the default or built-in list rather than the category table.
     */
    public boolean systemFlag = false;
}
