/*
 * Restarts the app when it returns after having been hidden. onStop records in a static flag
 * whether the screen was on and the top task belonged to this app or to the system settings. The
 * next onResume restarts the app if the flag says it was hidden, unless onceDisableSecurity was
 * called first, which skips the check for that one resume. The Background variants always mark the
 * app hidden or restart it. In demo mode the restart also resets the database, the bundle settings
 * and the HW service, and opens registration instead of the launch activity.
 */
package at.ekey.oem.gui.common;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import at.ekey.oem.application.EkeyApplication;
import at.ekey.oem.data.BundleSettings;
import at.ekey.oem.database.DatabaseHelper;
import at.ekey.oem.gui.screens.RegistrationActivity_;
import at.ekey.oem.hwservice.service.HWServiceManager;

public class SecurityGuard
{
	private static boolean applicationVisible = true;
	private static boolean securityEnable = true;

	public static void onceDisableSecurity()
	{
		securityEnable = false;
	}
	
	public static void onResume(Context ctx)
	{
		// Example: onceDisableSecurity, then onStop with the screen off, then onResume: the check
		// is re-armed, no restart happens, and the app counts as visible again.
		if (!securityEnable)
		{
			// security temporarily disabled for one resume
			securityEnable = true;
		}
		else if (!applicationVisible)
		{
			restartApplication(ctx);
		}

		applicationVisible = true;
	}

	public static void onResumeBackground(Context ctx)
	{
		restartApplication(ctx);
	}

	
	private static void restartApplication(Context ctx)
	{
		Intent i = getApplicationIntent(ctx);
		// NEW_TASK lets the start work from a non-activity context; CLEAR_TOP removes the
		// activities above the target if it is already in the task.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(i);
	}
	
	private static Intent getApplicationIntent(Context ctx)
	{		
		if (EkeyApplication.getApp().isDemoMode())
		{
			// after demo, reset demo mode!
			EkeyApplication.getApp().setDemoMode(false);
			
			// reset database
			DatabaseHelper dbHelper = new DatabaseHelper(EkeyApplication.getApp().getApplicationContext());
			dbHelper.resetDatabase();
			
			// reset data settings
			BundleSettings.setAppCodeEnabled(true);
			BundleSettings.setDisclaimerRead(false);
			
			// reset hwService
			HWServiceManager.createInstance();
			
			return RegistrationActivity_.intent(ctx).get();
		}
		else
			return ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
	}
	
	public static void onStop(Context ctx)
	{
		if (isScreenOn(ctx) && isApplicationForegrounded(ctx))
		{
			applicationVisible = true;
		}
		else
		{
			applicationVisible = false;
		}
	}
	
	public static void onStopBackground(Context ctx)
	{
		applicationVisible = false;
	}

	private static boolean isScreenOn(Context context)
	{
		return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isScreenOn();
	}

	private static boolean isApplicationForegrounded(Context context)
	{
		try
		{
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			// Only the top running task is read; any failure here, including an empty list, counts
			// as not in the foreground.
			ActivityManager.RunningTaskInfo foregroundTaskInfo = am.getRunningTasks(1).get(0);
			String foregroundTaskPackageName = foregroundTaskInfo.topActivity.getPackageName();
			String appPackageName = context.getPackageName();

			// check if we are in our app or if the system settings are opened
			if(foregroundTaskPackageName.equals("com.android.settings"))
				return true;
			if (foregroundTaskPackageName.equals(appPackageName))
				return true;

			// all other cases: fg App is different (e.g. homescreen, telefone app, etc) -> go to background
			return false;
		}
		catch (Exception e)
		{
			// something happened -> be safe and go to background!
			return false;
		}
	}
}
