/*
 * Extracts the host part of a URL and looks up its category through SystemCommand. Empty input
 * returns an empty DomainTestData.
 */
package nxd.dao;

import nxd.data.DomainTestData;
import dbutil.lib.StringUtils;

public class DomainTestDao extends FirstDao {
	private String lookupCategory(String domain) {
		return SystemCommand.getDomainCategory(domain);
	}

	// Test
	public DomainTestData test(String url) {
		DomainTestData data = new DomainTestData();
		if (StringUtils.isNotEmpty(url)) {
			
			String domain = url.replaceFirst("^.*://", "").replaceFirst("/.*$", "");
			String category = this.lookupCategory(domain);
			
			data.domain = domain;
			data.category = category;
		}
		return data;
	}
}
