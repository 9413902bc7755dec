package nxd.data;

/**
 * One row of domain_excluded: a domain left out of classification, and why.
 */
public class ExcludedData {

    public int id = 0;
    public String ctime = "";
    public String domain = "";
    public String reason = "";
}
