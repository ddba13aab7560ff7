/*
 * Reads and writes the app's settings as key-value pairs in the default shared preferences,
 * reached through the application object so that most calls need no context. Every setter opens an
 * editor, writes one key and calls apply, and every getter gives its own fallback when the key is
 * missing. Offered firmware for SE and FS lives in the same preference file through
 * FirmwareSettings_. isFirmwareAvailable compares those stored versions with the versions of the
 * device held in the database and reports the result as a sum of flags.
 */
package at.ekey.oem.data;

import android.content.Context;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import at.ekey.oem.application.EkeyApplication;
import at.ekey.oem.data.enums.CompanyEnum;
import at.ekey.oem.database.DatabaseManager;

import java.sql.SQLException;

public class BundleSettings {
	/**
	 * The string values are the stored keys, not the constant names, so changing a value orphans
	 * data saved under the old key; several values drop the underscores of their constant names.
	 */
	private static final String	SERIALNUMBER						 = "SERIALNUMBER";
	private static final String	IS_SE_MICRO_PLUS					 = "IS_SE_MICRO_PLUS";
	private static final String	SECUREAPPCODE						 = "SECUREAPPCODE";
	private static final String	SECUREAPPCODE_ENABLED				 = "SECUREAPPCODEENABLED";
	private static final String	SECUREDEVICECODE					 = "SECUREDEVICECODE";
	private static final String	BLUETOOTH_NOT_ALWAYS_ACTIVE			 = "BLUETOOTHNOTALWAYSACTIVE";
	private static final String	SECURE_USER_CODE_ENABLED			 = "SECUREUSERCODEENABLED";
	private static final String	SECURE_USER_CODE					 = "SECUREUSERCODE";
	private static final String	FS_FW_VERSION						 = "FS_FW_VERSION";

	public static final int		FIRMWARE_TYPE_SCANNER				 = 1;
	public static final int		FIRMWARE_TYPE_CONTROL_UNIT			 = 2;

	private static final String	COMPANY								 = "COMPANY";
	private static final String	DEVICEMAC							 = "DEVICEMAC";

	private static final String	DISCLAIMER_READ						 = "DISCLAIMER_READ";

	public static void setDisclaimerRead(boolean read) {
		// apply writes to disk in the background, but later reads see the new value at once.
		Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		editor.putBoolean(DISCLAIMER_READ, read);
		editor.apply();
	}

	public static boolean isDisclaimerRead() {
		return PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(DISCLAIMER_READ, false);
	}

	public static void setSerialnumber(String serialnumber) {
		Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		editor.putString(SERIALNUMBER, serialnumber);
		editor.apply();
	}

	/**
	 * Removes all eight offered-firmware entries, after which the version checks below find no
	 * stored version and report nothing available.
	 */
	public static void clearFirmwareSettings(Context context) {
		FirmwareSettings_ fs = new FirmwareSettings_(context);
		fs.changeLogFS().remove();
		fs.versionNumberFS().remove();
		fs.serialNumberFS().remove();
		fs.typeFS().remove();

		fs.changeLogSE().remove();
		fs.versionNumberSE().remove();
		fs.serialNumberSE().remove();
		fs.typeSE().remove();
	}

	/**
	 * Checks if a firmware is available
	 * 
	 * @param context
	 *            A context
	 * @return 0 = no firmware is available; 1 = SE firmware is available; 2 = FS firmware is available; 3 = both firmwares are available
	 */
	public static int isFirmwareAvailable(Context context) {
		try {
			getFirmwareSettings(context).typeFS().get();
			getFirmwareSettings(context).typeSE().get();
			// Only this database lookup can raise the SQLException caught below, which makes the
			// method return 0.
			BtDevice device = DatabaseManager.getInstance().getDevice();

			int avSE = 0;
			int avFS = 0;

			// The model decides which device version each part is compared with: a micro plus
			// checks SE against getSwVersion and FS against getExtFSSwVersion, while other devices
			// check SE against getDeviceSwVersion and FS against getSwVersion.
			if (device.isMicroPlus()) {
				if (isFirmwareAvailableSE(context, device.getSwVersion())) {
					avSE = 1;
				}
				if (isFirmwareAvailableFS(context, device.getExtFSSwVersion())) {
					avFS = 2;
				}
				// The flags add up, e.g. a new SE version (1) and a new FS version (2) give 3, and
				// a new SE version alone gives 1.
				return avSE + avFS;
			} else {
				if (isFirmwareAvailableSE(context, device.getDeviceSwVersion())) {
					avSE = 1;
				}
				if (isFirmwareAvailableFS(context, device.getSwVersion())) {
					avFS = 2;
				}
				return avSE + avFS;
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * True only when an SE version has been stored and it differs as a string from the current
	 * one; any difference counts, so stored "1.2" against current "1.3" also reports true.
	 */
	public static boolean isFirmwareAvailableSE(Context context, String currentVersionNumber) {
		FirmwareSettings_ fs = new FirmwareSettings_(context);
		if (fs.versionNumberSE().exists() && !fs.versionNumberSE().get().equals(currentVersionNumber)) {
			return true;
		}
		return false;
	}

	/**
	 * Same test as isFirmwareAvailableSE, applied to the FS version entry.
	 */
	public static boolean isFirmwareAvailableFS(Context context, String currentVersionNumber) {
		FirmwareSettings_ fs = new FirmwareSettings_(context);
		if (fs.versionNumberFS().exists() && !fs.versionNumberFS().get().equals(currentVersionNumber)) {
			return true;
		}
		return false;
	}

	public static FirmwareSettings_ getFirmwareSettings(Context context) {
		return new FirmwareSettings_(context);
	}

	/**
	 * Stores an offered SE firmware; its version entry is what isFirmwareAvailableSE later
	 * compares, and clearFirmwareSettings removes all four values again.
	 */
	public static void setFirmwareAvailableSE(Context context, String serialNumber, String versionNumber, String changeLog, int type) {
		FirmwareSettings_ fs = new FirmwareSettings_(context);
		fs.changeLogSE().put(changeLog);
		fs.versionNumberSE().put(versionNumber);
		fs.serialNumberSE().put(serialNumber);
		fs.typeSE().put(type);
	}

	public static void setFirmwareAvailableFS(Context context, String serialNumber, String versionNumber, String changeLog, int type) {
		FirmwareSettings_ fs = new FirmwareSettings_(context);
		fs.changeLogFS().put(changeLog);
		fs.versionNumberFS().put(versionNumber);
		fs.serialNumberFS().put(serialNumber);
		fs.typeFS().put(type);
	}

	public static String getSerialnumber() {
		// "-1" is returned while no serial number has been stored.
		return PreferenceManager.getDefaultSharedPreferences(getContext()).getString(SERIALNUMBER, "-1");
	}

	public static void setAppCodeEnabled(boolean value) {
		Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		editor.putBoolean(SECUREAPPCODE_ENABLED, value);
		editor.apply();
	}

	public static boolean getAppCodeEnabled() {
		// The app code counts as enabled until it is explicitly turned off.
		return PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(SECUREAPPCODE_ENABLED, true);
	}

	public static String getSecureAppCode() {
		// Without a stored value a fixed default code is returned; getSecureDeviceCode falls back
		// the same way.
		return PreferenceManager.getDefaultSharedPreferences(getContext()).getString(SECUREAPPCODE, "9999");
	}

	public static void setSecureAppCode(String appCode) {
		Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		editor.putString(SECUREAPPCODE, appCode);
		editor.apply();
	}

	public static String getSecureDeviceCode() {
		return PreferenceManager.getDefaultSharedPreferences(getContext()).getString(SECUREDEVICECODE, "9999");
	}

	public static void setSecureDeviceCode(String deviceCode) {
		Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		editor.putString(SECUREDEVICECODE, deviceCode);
		editor.apply();
	}

	public static void setDeviceMac(String value) {
		Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		editor.putString(DEVICEMAC, value);
		editor.apply();
	}

	public static String getDeviceMac() {
		return PreferenceManager.getDefaultSharedPreferences(getContext()).getString(DEVICEMAC, "");
	}

	public static void setSecureUserModeEnabled(boolean value) {
		Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		editor.putBoolean(SECURE_USER_CODE_ENABLED, value);
		editor.apply();
	}

	public static boolean getSecureUserModeEnabled() {
		return PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(SECURE_USER_CODE_ENABLED, false);
	}

	public static void setSecureUserCode(String value) {
		Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		editor.putString(SECURE_USER_CODE, value);
		editor.apply();
	}

	public static String getSecureUserCode() {
		// "0" is returned while no user code has been stored.
		return PreferenceManager.getDefaultSharedPreferences(getContext()).getString(SECURE_USER_CODE, "0");
	}

	public static void setBluetoothNotAlwaysActive(boolean value) {
		Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		editor.putBoolean(BLUETOOTH_NOT_ALWAYS_ACTIVE, value);
		editor.apply();
	}

	public static boolean getBluetoothNotAlwaysActive() {
		return PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(BLUETOOTH_NOT_ALWAYS_ACTIVE, false);
	}

	public static void setCompany(int intValue) {
		Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		editor.putInt(COMPANY, intValue);
		editor.apply();
	}

	public static CompanyEnum getCompany() {
		// With no stored company the OEM value is used; byValue turns the stored int back into a
		// CompanyEnum, so setCompany expects the same ints that getValue produces.
		return CompanyEnum.byValue(PreferenceManager.getDefaultSharedPreferences(getContext()).getInt(COMPANY, CompanyEnum.OEM.getValue()));
	}

	public static void setFsFirmwareVersion(String value) {
		Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		editor.putString(FS_FW_VERSION, value);
		editor.apply();
	}

	public static String getFsFirmwareVersion() {
		// Reads "0" until setFsFirmwareVersion has been called.
		return PreferenceManager.getDefaultSharedPreferences(getContext()).getString(FS_FW_VERSION, "0");
	}

	private static Context getContext() {
		// Every accessor without a Context parameter reads the preferences through the application
		// object returned here.
		return EkeyApplication.getApp();
	}
}
