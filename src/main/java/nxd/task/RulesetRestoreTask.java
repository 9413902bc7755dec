/*
 * Reads the default rules through readRules and refuses to go on when none parsed, so the database
 * is only touched with a full replacement set; then, on the config database, it deletes every rule
 * and inserts the new ones with auto-commit off, so a failing insert rolls back the delete too.
 */
package nxd.task;

import java.util.ArrayList;
import java.util.List;

import admin.AppPaths;
import admin.DbPool;
import dbutil.lib.Database;
import dbutil.lib.FileUtil;
import dbutil.lib.StringUtils;
import nxd.data.ClassifierRulesetData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Puts the default classifier rules back: classifier_ruleset (config DB) is emptied and refilled
 * from resources/classifier-ruleset.txt, lines "target,keyword,points,categoryId" as the
 * ruleset export writes them ('#' comments and blank lines skipped), in one transaction.
 */
public class RulesetRestoreTask {
    private static final String DEFAULT_FILE = "classifier-ruleset.txt";

    private Logger log = null;

    public RulesetRestoreTask() {
        log = LoggerFactory.getLogger(getClass());
    }

    /**
     * False, with the table unchanged, when the default file holds no rule or the database fails.
     */
    public boolean execute() {
        String path = AppPaths.templateDir + "/" + DEFAULT_FILE;
        List<ClassifierRulesetData> rules = readRules(path);
        // Checked before the delete, so an unreadable or empty default file never leaves the table
        // without rules.
        if (rules.isEmpty()) {
            log.error("RulesetRestoreTask.execute, No default rule in {}.", path);
            return false;
        }

        try (Database db = DbPool.getInstance().getConfigDb()) {
            // With auto-commit off, the delete and every insert are one unit that either all
            // commit or all roll back.
            db.setAutoCommit(false);
            try {
                db.updateOrFail("delete from classifier_ruleset");
                String sql = "insert into classifier_ruleset(target, keyword, points, category_id) values(?, ?, ?, ?)";
                for (ClassifierRulesetData r : rules) {
                    db.updateOrFail(sql, r.target, r.keyword, r.points, r.categoryId);
                }
                db.commit();
            } catch (Exception e) {
                // Rolls back the delete made earlier in this try, so the old rules come back.
                db.rollback();
                log.error("RulesetRestoreTask.execute, {}", e.toString());
                return false;
            } finally {
                // Turned back on whether the commit succeeded or not, before try-with-resources
                // closes the connection.
                db.setAutoCommit(true);
            }
        }

        log.info("RulesetRestoreTask.execute, Restored {} default rules.", rules.size());
        return true;
    }

    private List<ClassifierRulesetData> readRules(String path) {
        List<ClassifierRulesetData> rules = new ArrayList<>();
        for (String line : FileUtil.readLines(path, "UTF-8")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // split drops trailing empty fields, so "site,foo,3," gives three fields and is
            // skipped like any line without exactly four fields, e.g. a keyword that holds a
            // comma.
            String[] ss = line.split(",");
            if (ss.length != 4) {
                continue;
            }
            ClassifierRulesetData r = new ClassifierRulesetData();
            r.target = ss[0].trim();
            r.keyword = ClassifierRulesetData.toDbKeyword(ss[1].trim());
            r.points = StringUtils.toInt(ss[2].trim());
            r.categoryId = StringUtils.toInt(ss[3].trim());
            rules.add(r);
        }
        return rules;
    }
}
