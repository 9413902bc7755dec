package nxd.classifier;

import java.util.ArrayList;
import java.util.List;

/**
 * What the classifier found on a domain's site and the category it chose (categoryId 0 and
 * categoryName "" when no rule set won).
 */
public class ClassifyResult {

    public String domain = "";
    public String lastUrl = "";
    public String charset = "";
    public String title = "";
    public String description = "";
    public String keywords = "";
    public String bodyText = "";
    public int categoryId = 0;
    public String categoryName = "";
    public boolean errFlag = false;
    public String errString = "";

    /** The rules that matched ("target:keyword=points") and the category chosen. */
    List<String> reasons = new ArrayList<>();

    /** The ids of the rules that matched. */
    List<Integer> ruleIds = new ArrayList<>();

    /**
     * The matched rules, one a line, then the category chosen with its points.
     */
    public String getReason() {
        // Empty when no rule matched. reasons is package-private, so only code in nxd.classifier
        // adds to it; each entry becomes one line here.
        return String.join("\n", reasons);
    }
}
