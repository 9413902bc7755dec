/*
 * Exposes license state read from the LicenseManager singleton, and installs a new key once the
 * daemon confirms it is valid and not expired. After both checks pass, updateLicenseKey saves the
 * license file, reloads the manager and sends "/LICLOAD" with the key to the daemon, in that
 * order.
 */
package nxd.dao;

import admin.LicenseManager;
import nxd.data.LicenseData;

public class LicenseDao extends FirstDao {

	public LicenseData selectOne() {
		LicenseManager lm = LicenseManager.getInstance();
		LicenseData data = new LicenseData();
		data.licKey = lm.getSerial();
		data.endDate = lm.getEndDate();
		data.maxUser = lm.getMaxUsers();
		// blacklistType comes from the license type; isTrial is filled from isFreeLicense and
		// isFree from isNoLicense.
		data.blacklistType = lm.getLicenseType();
		data.isTrial = lm.isFreeLicense();
		data.isFree = lm.isNoLicense();
		data.isExpired = lm.isExpired();
		return data;
	}

	public boolean isValidLicenseKey(final String licKey) {
		return daemon.isValidLicenseKey(licKey);
	}

	public boolean isExpiredLicenseKey(final String licKey) {
		return daemon.isExpiredLicenseKey(licKey);
	}

	public boolean updateLicenseKey(final String licKey) {
		if (!isValidLicenseKey(licKey)) {
			logger.error("LDuLK, Not a valid license key!");
			return false;
		}
		if (isExpiredLicenseKey(licKey)) {
			logger.error("LDuLK, Expired license key!");
			return false;
		}
		// Refresh license information
		LicenseManager.saveLicenseFile(licKey);
		LicenseManager.getInstance().reload();
		daemon.sendCommand("/LICLOAD " + licKey);
		return true;
	}
	
	/**
	 * Returns whether a license file exists at all, through hasLicenseFile, not whether it has
	 * expired.
	 */
	public static boolean hasExpiredLicenseFile() {
		return LicenseManager.hasLicenseFile();
	}
}
