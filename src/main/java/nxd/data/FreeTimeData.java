package nxd.data;

import org.apache.commons.lang3.StringUtils;

/**
 * One row of free_time: a time-of-day window on some weekdays. wday is the stored list ("1,3,5");
 * wdayArr holds the weekdays ("1".."7") a form posts, null when none is ticked.
 */
public class FreeTimeData {

    public int id = 0;
    public String stime = "";
    public String etime = "";
    public String wday = "";
    public String description = "";
    public String[] wdayArr = null;

    public void sanitize() {
        stime = StringUtils.trimToEmpty(stime);
        etime = StringUtils.trimToEmpty(etime);
        wday = StringUtils.trimToEmpty(wday);
        description = StringUtils.trimToEmpty(description);
        // Null means no weekday was ticked; it stays null instead of becoming an empty array.
        if (wdayArr != null) {
            for (int i = 0; i < wdayArr.length; i++) {
                wdayArr[i] = StringUtils.trimToEmpty(wdayArr[i]);
            }
        }
    }
}
