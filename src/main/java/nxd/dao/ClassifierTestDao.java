/*
 * Classifies the host taken from a URL and copies every field of the ClassifyResult, plus its
 * reason, into a new ClassifiedData.
 */
package nxd.dao;

import nxd.classifier.ClassifierService;
import nxd.classifier.ClassifyResult;
import nxd.data.ClassifiedData;
import dbutil.lib.StringUtils;

public class ClassifierTestDao extends FirstDao {

	public ClassifiedData test(final String httpUrl) {
		final ClassifiedData data = new ClassifiedData();
		// Empty input returns a blank object without invoking the classifier.
		if (StringUtils.isEmpty(httpUrl))
			return data;
		String domain = httpUrl.replaceFirst("^.*://", "");
		domain = domain.replaceFirst("/.*$", "");
		final ClassifyResult result = ClassifierService.getInstance()
				.classify(domain);
		data.domain = result.domain;
		data.lastUrl = result.lastUrl;
		data.charset = result.charset;
		data.title = result.title;
		data.description = result.description;
		data.keywords = result.keywords;
		data.bodyText = result.bodyText;
		data.reason = result.getReason();
		data.categoryName = result.categoryName;
		data.errFlag = result.errFlag;
		data.errString = result.errString;
		return data;
	}

}
