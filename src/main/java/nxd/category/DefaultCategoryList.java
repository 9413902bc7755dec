package nxd.category;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import admin.AppPaths;
import admin.Urls;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The default category list (blacklist type 4, "komodia"). The list is the file
 * resources/category-default.txt, one category a line, "id,group,name,description" (blank lines
 * and lines starting with '#' are skipped). Its thread loads the list when the server starts in
 * type 4; reload() re-reads it when the licence changes.
 *
 * defaultDomains are the hosts of the vendor service URLs (admin.Urls), and defaultDomainsAlt the
 * same hosts with all their subdomains ("*." + host), index by index: the server's own traffic to
 * them is never authenticated, filtered or logged.
 */
public class DefaultCategoryList extends Thread {
    private static final String LIST_FILE = "category-default.txt";

    public static String[] defaultDomains = null;
    public static String[] defaultDomainsAlt = null;

    private static DefaultCategoryList instance = null;
    private static volatile List<String[]> entries = null;

    private Logger logger = null;

    static {
        // Duplicates are removed and URL order is kept, so defaultDomains[i] and
        // defaultDomainsAlt[i] always name the same host.
        Set<String> hosts = new LinkedHashSet<>();
        for (String url : new String[] { Urls.CHECK_URL, Urls.BLOCK_URL, Urls.reportUrl,
                Urls.reportMirrorUrl, Urls.recatUrl, Urls.jahaslistUrl, Urls.jahaslistInfoUrl }) {
            try {
                // A URL without a host gives null here; a null or unparsable field throws and is
                // skipped.
                String host = new URI(url).getHost();
                if (host != null && !host.isEmpty()) {
                    // Lower-cased so the lists match however the URL spells the host.
                    hosts.add(host.toLowerCase());
                }
            } catch (Exception ex) {
                // not a URL: no host to whitelist
            }
        }
        List<String> alt = new ArrayList<>();
        for (String host : hosts) {
            alt.add("*." + host);
        }
        defaultDomains = hosts.toArray(new String[0]);
        defaultDomainsAlt = alt.toArray(new String[0]);
    }

    private DefaultCategoryList() {
        this.setName("KomodiaDic");
        logger = LoggerFactory.getLogger(getClass());
    }

    public static synchronized DefaultCategoryList getInstance() {
        if (instance == null) {
            instance = new DefaultCategoryList();
        }
        return instance;
    }

    public void reload() {
        // Four columns, so only the description may hold commas.
        entries = BuiltinCategoryList.readEntries(AppPaths.resourcesFolder + "/" + LIST_FILE, 4);
        logger.info("DCLr, Default category list loaded, {} categories.", entries.size());
    }

    @Override
    public void run() {
        // Loads once and the thread ends.
        reload();
    }

    /**
     * Rows of the list: [0] id, [1] group, [2] name, [3] description.
     */
    public static List<String[]> getEntries() {
        List<String[]> list = entries;
        // Read here when the thread has not run yet; two first callers may both read the file,
        // each getting a complete list.
        if (list == null) {
            list = BuiltinCategoryList.readEntries(AppPaths.resourcesFolder + "/" + LIST_FILE, 4);
            entries = list;
        }
        return list;
    }

    public static List<String[]> komodiaCategories() {
        return getEntries();
    }
}
