package nxd.category;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import admin.AppConfig;
import admin.AppPaths;
import admin.DbPool;
import nxd.data.CategoryUpdater;
import dbutil.lib.Database;
import dbutil.lib.FileUtil;
import dbutil.lib.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The built-in category list (blacklist type 5, "jahaslist"): the categories of the domains in
 * the jahaslist DB's domain_jahas table. The list is the file resources/category-builtin.txt, one
 * category a line, "id,name,description" (ids 1..99; blank lines and lines starting with '#' are
 * skipped). Its thread loads the list, then once a day runs the category update when
 * classifier_setup.enable_auto_update is set (not on a slave, which uses the master's list).
 */
public class BuiltinCategoryList extends Thread {
    private static final String LIST_FILE = "category-builtin.txt";
    /**
     * 24 h = 86,400,000 ms.
     */
    private static final long UPDATE_PERIOD_MS = 24L * 60 * 60 * 1000;

    private static BuiltinCategoryList instance = null;
    /**
     * Replaced whole, never changed in place: volatile so readers see the complete new list, and
     * unmodifiable so it can be handed to any caller.
     */
    private static volatile List<String[]> entries = null;

    private Logger logger = null;

    /**
     * Set by load(), which the licence manager calls when the licence names this list: the
     * list's own data is in use (the random domain detector then stays off).
     */
    public volatile boolean enabled = false;

    private BuiltinCategoryList() {
        this.setName("JahasDic");
        logger = LoggerFactory.getLogger(getClass());
    }

    public static synchronized BuiltinCategoryList getInstance() {
        if (instance == null) {
            instance = new BuiltinCategoryList();
        }
        return instance;
    }

    /**
     * Re-reads the list file and marks the list as in use.
     */
    public void load() {
        entries = readEntries(AppPaths.resourcesFolder + "/" + LIST_FILE, 3);
        enabled = true;
        logger.info("BCLl, Built-in category list loaded, {} categories.", entries.size());
    }

    @Override
    public void run() {
        // Unlike load(), this leaves enabled as it is.
        entries = readEntries(AppPaths.resourcesFolder + "/" + LIST_FILE, 3);
        logger.info("BCLr, Built-in category list, {} categories.", entries.size());

        while (true) {
            // Sleeps first, so the first update comes a day after start.
            StringUtils.sleep(UPDATE_PERIOD_MS);

            // Both are read on every pass, so changing the setting or the slave flag needs no
            // restart.
            if (AppConfig.getInstance().isSlave || !isAutoUpdateEnabled()) {
                continue;
            }
            // Errors are only logged so the daily loop keeps going.
            try {
                new CategoryUpdater().update();
            } catch (Exception ex) {
                logger.error("BCLr, {}", ex.toString());
            }
        }
    }

    private boolean isAutoUpdateEnabled() {
        try (Database db = DbPool.getInstance().getConfigDb()) {
            return db.queryStrBool("select enable_auto_update from classifier_setup");
        }
    }

    /**
     * Rows of the list: [0] id, [1] name, [2] description.
     */
    public static List<String[]> getEntries() {
        List<String[]> list = entries;
        // Read here when the thread has not loaded the list yet; two first callers may both read
        // the file, each getting a complete list.
        if (list == null) {
            list = readEntries(AppPaths.resourcesFolder + "/" + LIST_FILE, 3);
            entries = list;
        }
        return list;
    }

    public static List<String[]> jahaslistCategories() {
        return getEntries();
    }

    /**
     * id → name, in list order.
     */
    public static Map<Integer, String> getAll() {
        Map<Integer, String> map = new LinkedHashMap<>();
        for (String[] row : getEntries()) {
            // A repeated id keeps its first position but takes the later name.
            map.put(StringUtils.toInt(row[0].trim()), row[1].trim());
        }
        return map;
    }

    /**
     * The name of the category, or "" when the id is not in the list.
     */
    public static String getName(int id) {
        for (String[] row : getEntries()) {
            if (StringUtils.toInt(row[0].trim()) == id) {
                return row[1].trim();
            }
        }
        return "";
    }

    /**
     * Reads a category list file: one row a line, split on the first (columns - 1) commas, so
     * the last column may hold commas. Lines with fewer columns are skipped.
     */
    static List<String[]> readEntries(String path, int columns) {
        List<String[]> list = new ArrayList<>();
        for (String line : FileUtil.readLines(path, "UTF-8")) {
            String s = line.trim();
            if (s.isEmpty() || s.startsWith("#")) {
                continue;
            }
            // The limit keeps commas in the last column: "3,News,Sites, blogs" gives ["3", "News",
            // "Sites, blogs"]; "3,News," still has 3 columns, the last one "".
            String[] row = s.split(",", columns);
            if (row.length == columns) {
                list.add(row);
            }
        }
        return Collections.unmodifiableList(list);
    }
}
