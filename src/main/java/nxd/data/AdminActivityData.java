package nxd.data;

import org.apache.commons.lang3.StringUtils;

/**
 * One row of admin_activity: which admin did what on which page, from which client IP.
 */
public class AdminActivityData {

    public String ctime = "";
    public String uname = "";
    public String cltIp = "";
    public String upage = "";
    public String action = "";
    public int type = 0;

    public void sanitize() {
        // Null strings become ""; ctime and type stay as they are.
        uname = StringUtils.trimToEmpty(uname);
        cltIp = StringUtils.trimToEmpty(cltIp);
        upage = StringUtils.trimToEmpty(upage);
        action = StringUtils.trimToEmpty(action);
    }
}
