/*
 * Static access to app-wide settings kept in the default SharedPreferences, plus firmware-update
 * data held in a FirmwareSettings_ store. Every preference method gets its Context from
 * EkeyApplication.getApp(), so these methods only work after the application's onCreate has set
 * that singleton. Setters write with apply(), which updates memory at once and persists in the
 * background. The firmware part records the latest SE and FS versions offered and compares them
 * with the stored device's versions to report which updates are pending.
 */
package at.oem.ekey.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import at.oem.ekey.application.EkeyApplication;
import at.oem.ekey.data.enums.CompanyEnum;
import at.oem.ekey.database.DatabaseManager;

import java.sql.SQLException;

public class BundleSettings {


	/**
	 * Public so other code can use the same key. The value stored is CompanyEnum's int value, not
	 * the enum itself.
	 */
	public static final String COMPANY = "COMPANY";
	public static final int FIRMWARE_TYPE_SCANNER = 1;
	public static final int FIRMWARE_TYPE_CONTROL_UNIT = 2;

	private static final String DISCLAIMER_READ = "DISCLAIMER_READ";
	private static final String SERIALNUMBER = "SERIALNUMBER";
	private static final String SECUREAPPCODEENABLED = "SECUREAPPCODEENABLED";
	private static final String SECUREAPPCODE = "SECUREAPPCODE";
	private static final String SECUREDEVICECODE = "SECUREDEVICECODE";
	private static final String SECURE_USER_CODE_ENABLED = "SECUREUSERCODEENABLED";
	private static final String SECURE_USER_CODE = "SECUREUSERCODE";
	private static final String BLUETOOTH_NOT_ALWAYS_ACTIVE = "BLUETOOTHNOTALWAYSACTIVE";
	private static final String DEVICEMAC = "DEVICEMAC";
	private static final String IS_SE_MICRO_PLUS = "IS_SE_MICRO_PLUS";
	private static final String FS_FW_VERSION = "FS_FW_VERSION";

	public static void setDisclaimerRead(boolean disclaimerRead){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());	
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(DISCLAIMER_READ, disclaimerRead);
		editor.apply();
	}

	public static boolean isDisclaimerRead(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		return prefs.getBoolean(DISCLAIMER_READ, false);
	}

	public static void setSerialnumber(String serialnumber){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());	
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(SERIALNUMBER, serialnumber);
		editor.apply();
	}

	public static void clearFirmwareSettings(Context ctx){

		// Removes all four entries of both the FS and the SE group. After this,
		// isFirmwareAvailableSE and isFirmwareAvailableFS return false until new data is stored.
		FirmwareSettings_ settings = new FirmwareSettings_(ctx);

		settings.changeLogFS().remove();
		settings.versionNumberFS().remove();
		settings.serialNumberFS().remove();
		settings.typeFS().remove();

		settings.changeLogSE().remove();
		settings.versionNumberSE().remove();
		settings.serialNumberSE().remove();
		settings.typeSE().remove();

	}

	public static int isFirmwareAvailable(Context ctx){
		try {
			//do not delete what crashes here, if you ignore it, you get null, if you don't, you get an exception if it doesn't exist ...
			getFirmwareSettings(ctx).typeFS().get();
			getFirmwareSettings(ctx).typeSE().get();

			// The result is a bit mask: 1 when an SE update is pending and 2 when an FS update is
			// pending, so 3 means both and 0 means none.
			int updateAvaiable = 0;

			BtDevice currentDevice = DatabaseManager.getInstance().getDevice();

			// Which device field holds the current version depends on the model. On a micro plus
			// device, swVersion is the SE version and extFSSwVersion the FS version; on others,
			// deviceSwVersion is SE and swVersion is FS. Example: a micro plus with swVersion
			// "2.1", stored SE "2.2" and stored FS equal to extFSSwVersion yields 1.
			if(currentDevice.isMicroPlus()){


				if (isFirmwareAvailableSE(ctx, currentDevice.getSwVersion())){
					updateAvaiable +=1;
				}
				if (isFirmwareAvailableFS(ctx, currentDevice.getExtFSSwVersion())) {
					updateAvaiable +=2;
				}

			}
			else{


				if (isFirmwareAvailableSE(ctx, currentDevice.getDeviceSwVersion())){
					updateAvaiable +=1;
				}
				if (isFirmwareAvailableFS(ctx, currentDevice.getSwVersion())) {
					updateAvaiable +=2;
				}
			}
			return updateAvaiable;

		} catch (SQLException e) {
			e.printStackTrace();
		}
		return 0;
	}

	public static boolean isFirmwareAvailableSE(Context ctx, String currentVersion){
		FirmwareSettings_ settings = new FirmwareSettings_(ctx);
		if(settings.versionNumberSE().exists()){
			// Any stored version that differs from the current one, older or newer, counts as
			// available. A null currentVersion also counts, since equals(null) is false.
			if(!settings.versionNumberSE().get().equals(currentVersion)) return true;
		}
		return false;
	}

	public static boolean isFirmwareAvailableFS(Context ctx, String currentVersion){
		FirmwareSettings_ settings = new FirmwareSettings_(ctx);
		if (settings.versionNumberFS().exists()){
			if (!settings.versionNumberFS().get().equals(currentVersion)) return true;
		}
		return false;
	}

	/**
	 * Each call builds a fresh FirmwareSettings_ over the given context; nothing is cached.
	 */
	public static FirmwareSettings_ getFirmwareSettings(Context ctx){
		return new FirmwareSettings_(ctx);
	}

	/**
	 * Overwrites all four SE entries, so a later isFirmwareAvailableSE compares against
	 * newVersion.
	 */
	public static void setFirmwareAvailableSE(Context ctx, String newVersion, String newSerial, String newLog, int type){
		FirmwareSettings_ settings = new FirmwareSettings_(ctx);
		settings.changeLogSE().put(newLog);
		settings.versionNumberSE().put(newVersion);
		settings.serialNumberSE().put(newSerial);
		settings.typeSE().put(type);
	}

	public static void setFirmwareAvailableFS(Context ctx, String newVersion, String newSerial,String newLog, int type){
		FirmwareSettings_ settings = new FirmwareSettings_(ctx);
		settings.changeLogFS().put(newLog);
		settings.versionNumberFS().put(newVersion);
		settings.serialNumberFS().put(newSerial);
		settings.typeFS().put(type);
	}

	public static String getSerialnumber(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());	
		// "-1" is returned when no serial number has been saved.
		return prefs.getString(SERIALNUMBER, "-1");
	}

	public static void setAppCodeEnabled(boolean isAppCodeEnabled){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());	
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(SECUREAPPCODEENABLED, isAppCodeEnabled);
		editor.apply();
	}

	public static boolean getAppCodeEnabled(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		// The app code counts as enabled until false is stored through setAppCodeEnabled.
		return prefs.getBoolean(SECUREAPPCODEENABLED, true);
	}

	public static String getSecureAppCode(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		// Falls back to a fixed default code when none is saved; getSecureDeviceCode does the
		// same.
		return prefs.getString(SECUREAPPCODE, "9999");
	}

	public static void setSecureAppCode(String appCode){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());	
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(SECUREAPPCODE, appCode);
		editor.apply();
	}

	public static String getSecureDeviceCode(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		return prefs.getString(SECUREDEVICECODE, "9999");
	}

	public static void setSecureDeviceCode(String deviceCode){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());	
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(SECUREDEVICECODE, deviceCode);
		editor.apply();
	}

	public static void setDeviceMac(String deviceMac){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());	
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(DEVICEMAC, deviceMac);
		editor.apply();
	}

	public static String getDeviceMac(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		return prefs.getString(DEVICEMAC, "");
	}

	public static void setSecureUserModeEnabled(boolean enabled){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());	
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(SECURE_USER_CODE_ENABLED, enabled);
		editor.apply();
	}

	public static boolean getSecureUserModeEnabled(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		return prefs.getBoolean(SECURE_USER_CODE_ENABLED, false);
	}

	public static void setSecureUserCode(String code){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());	
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(SECURE_USER_CODE, code);
		editor.apply();
	}

	public static String getSecureUserCode(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		// "0" is returned when no user code is stored.
		return prefs.getString(SECURE_USER_CODE, "0");
	}

	public static void setBluetoothNotAlwaysActive(boolean active){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());	
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(BLUETOOTH_NOT_ALWAYS_ACTIVE, active);
		editor.apply();
	}

	public static boolean getBluetoothNotAlwaysActive(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		return prefs.getBoolean(BLUETOOTH_NOT_ALWAYS_ACTIVE, false);
	}

	public static void setCompany(int company){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(COMPANY, company);
		editor.apply();
	}

	public static CompanyEnum getCompany(){
		SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(getContext());
		// A missing entry yields the OEM company; the stored int is mapped back through
		// CompanyEnum.byValue.
		int company = prefs.getInt(COMPANY, CompanyEnum.OEM.getValue());
		return CompanyEnum.byValue(company);	}

	public static void setFsFirmwareVersion(String value){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(FS_FW_VERSION, value);
		editor.apply();
	}

	public static String getFsFirmwareVersion(){
		SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(getContext());
		// "0" is returned when no FS firmware version has been saved.
		return prefs.getString(FS_FW_VERSION, "0");
	}

	private static Context getContext(){
		// Returns the instance set in EkeyApplication.onCreate, which is null before that runs.
		return EkeyApplication.getApp();
	}

}
