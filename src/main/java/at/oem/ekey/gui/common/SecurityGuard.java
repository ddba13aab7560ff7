package at.oem.ekey.gui.common;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import at.oem.ekey.application.EkeyApplication;
import at.oem.ekey.data.BundleSettings;
import at.oem.ekey.database.DatabaseHelper;
import at.oem.ekey.gui.screens.RegistrationActivity_;
import at.oem.ekey.hwservice.service.HWServiceManager;

public class SecurityGuard {
	/**
	 * Static, so the state is shared across all activities of the process.
	 */
	private static boolean applicationVisible = true;
	
	/**
	 * This property indicates when the SecurityGard is enabled. If false, the SecurityGuard will be disabled once
	 * and will immediately enable himself again (see also methode 'onResume') 
	 */
	private static boolean securityEnable = true;
	
	/**
	 * call this method, if securityGuard should be disabled once. 
	 * SecurityGuard will be automatically enabled again on the next call of onResume
	 */
	public static void onceDisableSecurity() {
		securityEnable = false;
	}
		
	/**
	 * Call from each activity's onResume. Returning after the app was hidden restarts it, unless
	 * onceDisableSecurity() was called just before.
	 */
	public static void onResume(Context context) {
		if (!securityEnable) {
			// SecurityGuard has been disabled once -> here it will be enabled again
			securityEnable = true;
		} else {
			if (!applicationVisible) {
				restartApplication(context);
			}
		}
		
		// Set in all branches, so a skipped check still marks the app visible.
		applicationVisible = true;
	}

	private static void restartApplication(Context context) {
		Intent applicationIntent = getApplicationIntent(context);
		// CLEAR_TOP with NEW_TASK drops the activities above the target, so the user re-enters at
		// its start.
		applicationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		applicationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(applicationIntent);
	}
	
	private static Intent getApplicationIntent(Context context) {
		// Leaving demo mode wipes the database, re-enables the app code, resets the disclaimer and
		// recreates the hardware service before registration.
		if (EkeyApplication.getApp().isDemoMode()) {
			// if Application is in Demo Mode, return to Registration Activity
			EkeyApplication.getApp().setDemoMode(false);
			
			// delete all data in database
			DatabaseHelper databaseHelper = new DatabaseHelper(EkeyApplication.getApp().getApplicationContext());
			databaseHelper.resetDatabase();
			
			// enable app code
			BundleSettings.setAppCodeEnabled(true);
			
			// enable disclaimer
			BundleSettings.setDisclaimerRead(false);
			
			// create new Instance of HWServiceManager
			HWServiceManager.createInstance();
			
			return RegistrationActivity_.intent(context).get();
		} else {
			// if not in Demo Mode, return to the launch activity
			return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		}
	}

	/**
	 * call this methode in onStop() to set Application invisible
	 * @param context
	 */
	public static void onStop(Context context) {
		// Screen off counts as hidden, so switching the screen on again triggers a restart.
		if (!isScreenOn(context)) {
			applicationVisible = false;
		} else if (isApplicationForegrounded(context)) {
			applicationVisible = true;
		} else {
			applicationVisible = false;
		}
	}
	
	private static boolean isScreenOn(Context context) {
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		return powerManager.isScreenOn();
	}
	private static boolean isApplicationForegrounded(Context context) {
		try {
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			// Looks only at the top task; any failure, such as no permission or an empty list,
			// counts as not foregrounded.
			ActivityManager.RunningTaskInfo taskInfo = activityManager.getRunningTasks(1).get(0);
			String topActivityPackage = taskInfo.topActivity.getPackageName();

			String packageName = context.getPackageName();
			
			if (topActivityPackage.equals("com.android.settings")) {
				// If the settings are opened from ekey, make sure that the application will not restart
				return true;
			} else {
				return topActivityPackage.equals(packageName);
			}
		} catch (Exception e) {
			return false;
		}
	}
}
