package nxd.i18n;

import java.util.HashMap;
import java.util.Map;

import admin.AppPaths;
import dbutil.lib.FileUtil;

/**
 * GUI translations. Each language has AppPaths.guiLangDir/&lt;code&gt;/dict.txt of "id -&gt; text" lines;
 * the English dictionary ("en") gives the id of a source text. translate() takes an id or an
 * English text and returns the text of the language set by gui_lang, or its argument when the
 * dictionaries have no entry for it.
 */
public class LangManager {
    private static final String SOURCE_LANG = "en";

    private static LangManager instance = null;

    private volatile Map<String, String> idByText = new HashMap<>();
    private volatile Map<String, String> dict = new HashMap<>();

    public static synchronized LangManager getInstance() {
        if (instance == null) {
            instance = new LangManager();
            String lang = FileUtil.readConfigMap(AppPaths.localConfigFile).get("gui_lang");
            instance.setLang(lang == null || lang.isEmpty() ? SOURCE_LANG : lang);
        }
        return instance;
    }

    public synchronized void setLang(String langCode) {
        Map<String, String> ids = new HashMap<>();
        // Maps English text to id. If two ids share a text, only one is kept.
        load(SOURCE_LANG).forEach((id, text) -> ids.putIfAbsent(text, id));
        idByText = ids;
        dict = load(langCode);
    }

    public String translate(String text) {
        // An English text is turned into its id first. With en "save -> Save" and fr "save ->
        // Enregistrer", "Save" gives "Enregistrer". An id works directly, and anything unknown
        // comes back unchanged.
        return dict.getOrDefault(idByText.getOrDefault(text, text), text);
    }

    private static Map<String, String> load(String langCode) {
        Map<String, String> map = new HashMap<>();
        String path = AppPaths.guiLangDir + "/" + langCode.toLowerCase() + "/dict.txt";
        for (String line : FileUtil.readLines(path, "UTF-8")) {
            // Splits at the first "->" only, so the text may contain "->". Lines without one are
            // skipped.
            String[] kv = line.split("->", 2);
            if (kv.length == 2) {
                map.put(kv[0].trim(), kv[1].trim());
            }
        }
        return map;
    }
}
