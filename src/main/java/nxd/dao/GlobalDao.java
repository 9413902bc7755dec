/*
 * Gives static access to app-wide values: the cluster mode, fixed name and contact strings, paths,
 * the demo flag from AppConfig, and update details read from the new-version and new-message
 * files. hasNewVersion compares the current version with the one read from file.
 */
package nxd.dao;

import java.util.Arrays;

import admin.AppConfig;
import dbutil.lib.StringUtils;
import dbutil.lib.FileUtil;
import admin.AppPaths;

public class GlobalDao {
    private static int clusterMode = 0;
    static {
        ClusterDao clusterDao = new ClusterDao();
        clusterMode = clusterDao.selectOne().clusterMode;
    }
    
    public static int getClusterMode() {
        return GlobalDao.clusterMode;
    }
    
    public static boolean isMasterNode() {
        // Only mode 1 counts as the master node, and any other value, including the default 0,
        // does not.
        return GlobalDao.clusterMode == 1;
    }
    
    public static String getNxName() {
        return "NxFilter";
    }
    
    public static String getNxVersion() {
        return "4.7.3.2";
    }
    
    public static String getNxCompany() {
        return "Example Software";
    }
    
    public static String getNxHomepage() {
        return "http://www.vendor.example";
    }
    
    public static String getNxEmail() {
        return "support@vendor.example";
    }
    
    public static String getWwwTmpPath() {
        return AppPaths.wwwTmpPath;
    }
    
    public static String getNewVersion() {
        return FileUtil.readText(AppPaths.newVersionFile, "UTF-8");
    }
    
    public static String getNewMessage() {
        return FileUtil.readText(AppPaths.newMessageFile, "UTF-8");
    }
    
    public static boolean getDemoFlag() {
        return AppConfig.getInstance().demoMode;
    }
    
    /**
     * Returns true if a newer version than the current one is available.
     */
    public static boolean hasNewVersion() {
        String curV = getNxVersion().trim();
        // The file is read again on each call, so a rewritten file is picked up without a restart.
        String newV = getNewVersion().trim();
        
        // there is no new version.
        if (StringUtils.isEmpty(newV)) {
            return false;
        }
        
        // Version tags longer than 10 characters are rejected.
        if (newV.length() > 10) {
            return false;
        }
        
        // Compare versions part by part as numbers, so 4.10 is newer than 4.7
        return Arrays.compare(Arrays.stream(curV.split("\\.")).mapToInt(StringUtils::toInt).toArray(),
                Arrays.stream(newV.split("\\.")).mapToInt(StringUtils::toInt).toArray()) < 0;
    }
}
