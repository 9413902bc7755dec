/*
 * Holds the classifier settings as public fields; sanitize() trims repositoryUrl, the only text
 * field, and turns null into "".
 */
package nxd.data;

import org.apache.commons.lang3.StringUtils;

/**
 * The classifier_setup row.
 */
public class ClassifierSetupData {

    public int dnsTestTimeout = 0;
    public int httpConnTimeout = 0;
    public int httpReadTimeout = 0;
    public int classifiedRetentionDays = 0;
    public boolean disableDomainPatternDic = false;
    public boolean disableClassification = false;
    public String repositoryUrl = "";
    public boolean enableAutoUpdate = false;
    public boolean keepHtmlText = false;
    /**
     * When the same classifier_setup column is set, CategoryUpdater skips the update-server list.
     */
    public boolean disableDefaultRepository = false;
    public boolean disableCloudClassifier = false;
    public boolean randomDomainAttackDetect = false;

    public void sanitize() {
        repositoryUrl = StringUtils.trimToEmpty(repositoryUrl);
    }
}
