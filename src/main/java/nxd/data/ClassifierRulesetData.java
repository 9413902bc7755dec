package nxd.data;

import org.apache.commons.lang3.StringUtils;

/**
 * One row of classifier_ruleset: a regular expression (keyword) looked for in one part of a page
 * (target: T title, A domain, D description, K keywords, P DTDK text, X body text), worth points
 * towards a category.
 */
public class ClassifierRulesetData {

    /**
     * How a comma in a keyword is written in an export file, whose lines are comma-separated (the
     * regular expression escape for a comma).
     */
    private static final String FILE_COMMA = "\\x2c";

    public int id = 0;
    public String target = "";
    public String keyword = "";
    public int points = 0;
    public int hits = 0;
    public int categoryId = 0;
    public String categoryName = "";

    public void sanitize() {
        target = StringUtils.trimToEmpty(target);
        keyword = StringUtils.trimToEmpty(keyword);
        categoryName = StringUtils.trimToEmpty(categoryName);
    }

    /**
     * The keyword as stored, in the form written to a "target,keyword,points,categoryId" line.
     */
    public static String toFileKeyword(String dbKeyword) {
        // "a,b" becomes "a\x2cb"; as a regular expression \x2c still matches a comma, so the rule
        // matches the same text.
        return StringUtils.replace(dbKeyword, ",", FILE_COMMA);
    }

    /**
     * The reverse of {@link #toFileKeyword(String)}.
     */
    public static String toDbKeyword(String fileKeyword) {
        // A keyword that already held the text \x2c comes back with a comma; as a regular
        // expression both match the same text.
        return StringUtils.replace(fileKeyword, FILE_COMMA, ",");
    }
}
