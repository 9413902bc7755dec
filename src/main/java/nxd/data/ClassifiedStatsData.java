package nxd.data;

/**
 * The classified_stats row, plus the share of classified domains among those without error.
 */
public class ClassifiedStatsData {

    public String ctime = "";
    public int totalCount = 0;
    public int classifiedCount = 0;
    public int unclassifiedCount = 0;
    public int errorCount = 0;
    /**
     * Classified as a whole percent of totalCount minus errorCount; e.g. 300 of 500 - 100 gives
     * 75.
     */
    public int hitPercentage = 0;
}
