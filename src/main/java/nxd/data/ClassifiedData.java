package nxd.data;

/**
 * One row of domain_classified, or the result of a classifier test (errString is only set there).
 */
public class ClassifiedData {

    public int id = 0;
    public String ctime = "";
    public String domain = "";
    public String lastUrl = "";
    public String charset = "";
    public String title = "";
    public String description = "";
    public String keywords = "";
    public String bodyText = "";
    public String reason = "";
    public int categoryId = 0;
    public String categoryName = "";
    public boolean errFlag = false;
    public String errString = "";
}
