/*
 * Passes text to the shared LangManager translator, optionally capitalizing the first character of
 * the result.
 */
package nxd.dao;

import nxd.i18n.LangManager;

import org.apache.commons.lang3.StringUtils;

public class LangDao {
	public String translate(String s) {
		return LangManager.getInstance().translate(s);
	}
	
	public String translateAndCapitalize(String s) {
		return StringUtils.capitalize(LangManager.getInstance().translate(s));
	}
}
