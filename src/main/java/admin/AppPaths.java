package admin;

import java.nio.file.Paths;

/**
 * Paths of the program, all under its home: the folder it is started in (user.dir).
 * conf/ holds the settings files, resources/ the seed and template files, webapp/ the admin
 * console; db/, log/, tmp/ and app/ are created at start. Names that stand for one path are set
 * from the same value.
 */
public class AppPaths {

    /** The home folder; also where the licence dumps and the jahaslist export are written. */
    public static String dir;
    public static String DATA_DIR;
    public static String dataDir;

    /** Settings files in conf/. */
    public static String configFile;
    public static String clusterConfigFile;
    public static String localConfigFile;
    public static String DHCP_CONFIG_FILE;
    public static String log4jConfig;
    public static String logConfigFile;
    public static String LICENSE_FILE;
    public static String licenseFile;
    public static String UID_FILE;

    /** Seed and template files; GUI languages. */
    public static String resourcesFolder;
    public static String templateDir;
    public static String guiLangDir;
    public static String guiLangFile;

    /** Folders created at start. */
    public static String dbFolder;
    public static String blacklistFile;
    public static String logFolder;
    public static String logFile;
    public static String tmpFolder;
    public static String stopFile;
    public static String newVersionFile;
    public static String newMessageFile;
    public static String appFolder;
    public static String appConfFolder;
    public static String appChartFolder;

    /** Files the admin console writes for download. */
    public static String appExFolder;
    public static String exportDir;
    public static String workDir;
    public static String baseDir;
    public static String backupDir;
    public static String wwwTmpPath;

    static {
        // Runs once, on first use of the class, so the paths follow user.dir at that moment. If
        // user.dir changes later, init() must be called again.
        init();
    }

    /**
     * Sets every path from the working directory (System property user.dir).
     */
    public static void init() {
        // Made absolute and normalized here so that every path derived below is absolute, even
        // when the program is started from a relative folder.
        String home = Paths.get(System.getProperty("user.dir")).toAbsolutePath().normalize().toString();

        dir = home;
        DATA_DIR = home;
        dataDir = home;

        String conf = home + "/conf";
        configFile = conf + "/config.properties";
        clusterConfigFile = conf + "/cluster.properties";
        localConfigFile = conf + "/local.properties";
        DHCP_CONFIG_FILE = conf + "/dhcp.properties";
        log4jConfig = conf + "/log4j.properties";
        // The aliases are copies of one string made here. Reassigning one of them later leaves the
        // others unchanged.
        logConfigFile = log4jConfig;
        LICENSE_FILE = conf + "/license.txt";
        licenseFile = LICENSE_FILE;
        UID_FILE = conf + "/uid.txt";

        resourcesFolder = home + "/resources";
        templateDir = resourcesFolder;
        guiLangDir = resourcesFolder + "/lang";
        guiLangFile = resourcesFolder + "/gui-lang.txt";

        dbFolder = home + "/db";
        // H2 stores a database named "jahaslist" in this file, which is the name DbPool opens in
        // dbFolder.
        blacklistFile = dbFolder + "/jahaslist.mv.db";
        logFolder = home + "/log";
        logFile = logFolder + "/nxd.log";
        tmpFolder = home + "/tmp";
        stopFile = tmpFolder + "/stop";
        newVersionFile = tmpFolder + "/new-version.txt";
        newMessageFile = tmpFolder + "/new-message.txt";
        appFolder = home + "/app";
        appConfFolder = appFolder + "/conf";
        appChartFolder = appFolder + "/chart";

        // Every export alias below names this one folder.
        appExFolder = appFolder + "/export";
        exportDir = appExFolder;
        workDir = appExFolder;
        baseDir = appExFolder;
        backupDir = appExFolder;
        wwwTmpPath = appExFolder;
    }
}
