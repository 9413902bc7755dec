package nxd.data;

/**
 * The result of a domain category lookup.
 */
public class DomainTestData {

    public String domain = "";
    public String category = "";
}
