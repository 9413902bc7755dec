/*
 * A process-wide, time-limited memo for configuration and the GUI language list. `getInstance`
 * creates a single instance lazily; its constructor also configures log4j from the application's
 * properties file. Loaders check `getCache` with their own timeout, rebuild on a miss, and store
 * the result with `putCache`. Both of those methods synchronize on the instance, and each stored
 * value is wrapped in a `UnivData` stamped with its creation time.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import nxd.data.ConfigData;
import dbutil.lib.StringUtils;
import dbutil.lib.DateUtil;
import dbutil.lib.FileUtil;
import admin.AppPaths;

import org.slf4j.Logger;

public class UnivCache {

    /**
     * Set once by `getInstance` and never reset.
     */
    private static UnivCache instance = null;

    protected Logger log = null;

    /**
     * Keyed by fixed strings; an expired entry stays in the map until the same key is stored again
     * or the map is cleared.
     */
    @SuppressWarnings("unchecked")
    private Map<String, UnivData> cacheMap = null;

    /**
     * These two fixed keys separate the config entry from the language-list entry within
     * `cacheMap`.
     */
    private final String configKey = "x873-ee99-3782-z3478";
    private final String guiLangKey = "x873-ee99-3782-z2639";

    private final int maxCacheSize = 10_000;

    //////////////////////////////////////////////////////////////////////////////////////////////////////

    // constructor
    public UnivCache() {
        // The rolling file appender's path is overridden from `AppPaths` before log4j is
        // configured, so the logger fetched next writes there.
        Properties props = FileUtil.loadProperties(AppPaths.logConfigFile);
        props.setProperty("log4j.appender.rollingfile.File", AppPaths.logFile);
        org.apache.log4j.PropertyConfigurator.configure(props);
        log = org.slf4j.LoggerFactory.getLogger(getClass());
        cacheMap = new HashMap<String, UnivData>();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////

    public static synchronized UnivCache getInstance() {
        if (instance == null) {
            instance = new UnivCache();
        }
        return instance;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////

    synchronized private void putCache(String key, Object data) {
        // The check runs before the put, so the map can grow to 10,001 entries. The next put then
        // drops every entry and leaves only the new one.
        if (cacheMap.size() > maxCacheSize) {
            cacheMap.clear();
        }
        UnivData ud = new UnivData(key, data);
        cacheMap.put(key, ud);
    }

    synchronized private Object getCache(String key, int timeoutSeconds) {
        UnivData ud = cacheMap.get(key);
        // Age is the difference of two `DateUtil.currentTime` readings. For an entry stamped at
        // 100 with timeout 5, a read at 105 hits and a read at 106 returns null. A stored null
        // also reads as a miss.
        if (ud != null && (DateUtil.currentTime() - ud.timestamp) <= timeoutSeconds) {
            return ud.data;
        }
        return null;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////

    public ConfigData selectConfigLocal() {
        // Config is reused only for 5 time units of `DateUtil.currentTime`. If the DAO returns
        // null, every call loads again.
        Object cached = getCache(configKey, 5);
        if (cached != null) {
            return (ConfigData) cached;
        }
        ConfigDao dao = new ConfigDao();
        ConfigData data = dao.selectOneLocal();
        putCache(configKey, data);
        log.debug("UnivCache.selectConfigLocal, New config data has been loaded.");
        return data;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * <pre>
     * get GUI Language list (sorted)
     * 
     * NOTE:
     * the language map file maps a language code to the language's full name ("code -> name")
     * only codes that have a matching entry in the GUI language folder are listed
     * </pre>
     */
    public List<String[]> getGuiLangList() {
        // On a hit, callers receive the very list instance that sits in the cache.
        Object cached = getCache(guiLangKey, 86400);
        if (cached != null) {
            return (List<String[]>) cached;
        }
        List<String[]> list = new ArrayList<String[]>();
        Map<String, String> map = new HashMap<String, String>();
        String[] lines = FileUtil.readLines(AppPaths.guiLangFile, "UTF-8");
        for (String line : lines) {
            // A line such as "en->English" maps "EN" to "English". Lines without "->" are skipped,
            // and any text after a second "->" is ignored.
            String[] arr = line.split("->");
            if (arr.length >= 2) {
                StringUtils.trimAll(arr);
                map.put(arr[0].toUpperCase(), arr[1]);
            }
        }
        // `File.list` returns null when the path is not a readable directory; the empty array then
        // yields an empty list.
        String[] files = java.util.Objects.requireNonNullElse(new java.io.File(AppPaths.guiLangDir).list(), new String[0]);
        for (String fname : files) {
            if (FileUtil.exists(AppPaths.guiLangDir + "/" + fname)) {
                // Directory names are uppercased, so matching against the map is case-insensitive
                // on the code.
                String code = fname.toUpperCase();
                String name = map.get(code);
                if (StringUtils.isNotEmpty(name)) {
                    list.add(new String[] { code, name });
                }
            }
        }
        // Orders by code with `String.compareTo`, e.g. "DE" before "EN".
        Collections.sort(list, (o1, o2) -> {
            return o1[0].compareTo(o2[0]);
        });
        putCache(guiLangKey, list);
        log.info("UnivCache.getGuiLangList, New GUI language list has been loaded.");
        return list;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////

    static class UnivData {

        /**
         * Holds the key the value was stored under.
         */
        public String kw = "";

        public Object data = null;

        public int timestamp = 0;

        //////////////////////////////////////////////////////////////////////////////////////////////////////

        public UnivData(String kw, Object data) {
            this.kw = kw;
            this.data = data;
            // Stamped at creation; `getCache` measures age from this value, so a re-put restarts
            // the timeout.
            timestamp = DateUtil.currentTime();
        }

        //////////////////////////////////////////////////////////////////////////////////////////////////////

    }

}
