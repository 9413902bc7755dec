package nxd.data;

/**
 * One row of category_domain: a domain put in a category by the admin.
 */
public class CategoryDomainData {

    /**
     * CategoryDomainMap.addDomain skips a row whose category id is negative.
     */
    public int categoryId = 0;
    public String domain = "";
}
