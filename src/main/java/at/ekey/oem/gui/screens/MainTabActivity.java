/*
 * Main screen that sends the user to the right startup step and then shows two action bar tabs.
 * onCreate reads stored settings. With no registered serial it opens registration. If the app code
 * is enabled and not yet entered, it opens the code screen. Otherwise it shows the disclaimer when
 * unread and starts the firmware checks. The checks are two web service queries run one after the
 * other, the second started from the first one's result callback; each stores any available update
 * in settings and posts a notification. onResume adds the tabs once a serial is stored, and
 * selecting a tab swaps the fragment in the content area.
 */
package at.ekey.oem.gui.screens;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.FragmentTransaction;

import at.ekey.oem.R;
import at.ekey.oem.data.BtDevice;
import at.ekey.oem.data.BundleSettings;
import at.ekey.oem.data.FirmwareInfo;
import at.ekey.oem.database.DatabaseManager;
import at.ekey.oem.gui.base.BaseViewPagerActivity;
import at.ekey.oem.gui.screens.maintabactivity.AdministrationFragment_;
import at.ekey.oem.gui.screens.maintabactivity.OpenRelayFragment_;
import at.ekey.oem.hwservice.handler.ResultHandler;
import at.ekey.oem.webservice.WebService;

import java.sql.SQLException;

public class MainTabActivity extends BaseViewPagerActivity implements ActionBar.TabListener
{

	/**
	 * Filled by MainTabActivity_ from the launching intent before onCreate here runs; when true
	 * the app code screen is skipped even if the code is enabled.
	 */
	protected boolean mIsCodeEntered = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Log.i(getClass().getName(), "onCreate");

		// A stored serial of "-1" means nothing is registered; RegistrationActivity writes it
		// after any failed login.
		if (BundleSettings.getSerialnumber().equals("-1"))
		{
			RegistrationActivity_.intent(this).start();
		}
		else if (!BundleSettings.getAppCodeEnabled() || mIsCodeEntered)
		{
			// The disclaimer opens on top, but the firmware checks below start at once and do not
			// wait for it.
			if (!BundleSettings.isDisclaimerRead())
			{
				DisclaimerActivity_.intent(this).start();
			}
			checkDeviceFirmware();
		}
		else
		{
			AppCodeActivity_.intent(this).start();
		}

		// Theme and action bar setup run on every branch, even when another activity was just
		// started over this one.
		setWithoutDividerTheme(BundleSettings.getCompany());

		//setup actionbar
		this.getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setIcon(R.drawable.nothing);
		getSupportActionBar().setCustomView(R.layout.actionbar_logo_only);
	}

	/**
	 * Picks which serial and version to query. When isMicroPlus is true it uses the device's own
	 * serial and version with the scanner type; otherwise it uses getDeviceSerialNumber and
	 * getDeviceSwVersion with the control unit type. A SQLException from the lookup skips both
	 * checks, because the scanner check is only started from this callback.
	 */
	private void checkDeviceFirmware()
	{
		try
		{
			final int fwType;
			final String serialNumber;
			final String swVersion;
			BtDevice device = DatabaseManager.getInstance().getDevice();

			if (device.isMicroPlus())
			{
				serialNumber = device.getSerialNumber();
				swVersion = device.getSwVersion();
				fwType = BundleSettings.FIRMWARE_TYPE_SCANNER;
			} else
			{
				serialNumber = device.getDeviceSerialNumber();
				swVersion = device.getDeviceSwVersion();
				fwType = BundleSettings.FIRMWARE_TYPE_CONTROL_UNIT;
			}

			Log.i(getClass().getName(), "Checking Controlunit Firmware");
			WebService.getInstance().getFirmwareInfo(serialNumber, swVersion, new ResultHandler<FirmwareInfo>()
			{
				@Override
				protected void onResult(FirmwareInfo result)
				{
					// An update counts only when the result code is 0 and update is positive; for
					// example result 0 with update 0 stores nothing but still goes on to the
					// scanner check.
					if (result.getResult() == 0
							&& result.getUpdate() > 0)
					{
						BundleSettings.setFirmwareAvailableSE(MainTabActivity.this, result.getSerial(), result.getVersion(),
								result.getChangeLog(), fwType);
						showFirmwareNotification(result.getVersion(), result.getChangeLog());
					}

					// Chaining here keeps the two requests from running at once; if the first
					// request ends in onError, no scanner check is made.
					checkScannerFirmware();

					super.onResult(result);
				}

				@Override
				protected void onError(Exception ex)
				{
					super.onError(ex);
				}

			});

		}
		catch (SQLException e)
		{
			//ignore
		}
	}

	/**
	 * Returns false when the first six characters match a listed prefix, true otherwise; an id
	 * shorter than six characters throws StringIndexOutOfBoundsException from substring.
	 */
	private boolean checkIfSerialIsValid(String id)
	{
		String serial = id.substring(0,6);
		if (serial.equals("801816") || serial.equals("801343") || serial.equals("801817") || serial.equals("801477") || serial.equals("801659") || serial.equals("700162"))
			return false;
		return true;
	}

	private void checkScannerFirmware()
	{
		try
		{
			BtDevice device = DatabaseManager.getInstance().getDevice();
			Log.i(getClass().getName(), "Checking Scanner Firmware");

			String serialNumber;
			String swVersion;

			// The extension serial and version are used only for a MicroPlus device with both
			// values present; every other case queries getSerialNumber and getSwVersion.
			if (device.isMicroPlus() && device.getExtFSSerialNumber() != null && device.getExtFSSwVersion() != null)
			{
				serialNumber = device.getExtFSSerialNumber();
				swVersion = device.getExtFSSwVersion();
			} else
			{
				device.getDeviceSerialNumber();
				serialNumber = device.getSerialNumber();
				swVersion = device.getSwVersion();
			}

			WebService.getInstance().getFirmwareInfo(serialNumber, swVersion, new ResultHandler<FirmwareInfo>()
			{
				@Override
				protected void onResult(FirmwareInfo result)
				{
					if (result.getResult() == 0
							&& result.getUpdate() > 0)
					{
						// Unlike the first check, this one stores through setFirmwareAvailableFS
						// and always uses the scanner type.
						BundleSettings.setFirmwareAvailableFS(MainTabActivity.this, result.getSerial(), result.getVersion(),
								result.getChangeLog(), BundleSettings.FIRMWARE_TYPE_SCANNER);
						showFirmwareNotification(result.getVersion(), result.getChangeLog());
					}

					super.onResult(result);
				}

				@Override
				protected void onError(Exception ex)
				{
					super.onError(ex);
				}

			});

		}
		catch (SQLException e)
		{
			//ignore
		}
	}

	/**
	 * Tapping the notification opens MainTabActivity_ as a launcher intent with CLEAR_TOP. The
	 * fixed id 1234 means a later call replaces the shown notification, so if both checks find
	 * updates only the second stays visible.
	 */
	private void showFirmwareNotification(String version, String changeLog)
	{
		String title = this.getResources().getString(R.string.notification_firmware_title);
		String text = this.getResources().getString(R.string.notification_firmware_message, version, changeLog);

		Intent resultIntent = new Intent(Intent.ACTION_MAIN, null);
		resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		resultIntent.setComponent(new ComponentName(this, MainTabActivity_.class));

		PendingIntent resultPendingIntent =
				PendingIntent.getActivity(getApplicationContext(), 0,
						resultIntent, 0);

		Notification notif = new NotificationCompat.Builder(this)
				.setContentText(text)
				.setContentTitle(title)
				.setAutoCancel(true)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentIntent(resultPendingIntent)
				.setDefaults(Notification.DEFAULT_SOUND)
				.setOnlyAlertOnce(true)
				.build();

		NotificationManager mNotifyManager =
				(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNotifyManager.notify(1234, notif);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (!BundleSettings.getSerialnumber().equals("-1"))
		{
			// The tab count check keeps repeated resumes from adding the tabs again.
			if (this.getSupportActionBar().getTabCount() == 0)
			{
				setupTabs();
			}
		}
	}

	/**
	 * Tab order matters: onTabSelected maps position 0 to the open relay fragment and any other
	 * position to administration.
	 */
	private void setupTabs()
	{
		this.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		this.getSupportActionBar().setDisplayShowTitleEnabled(false);
		this.getSupportActionBar().setDisplayShowHomeEnabled(false);
		final ActionBar actionBar = getSupportActionBar();
		ActionBar.Tab tab = actionBar.newTab();
		tab.setText(getString(R.string.title_openrelay));
		tab.setTabListener(this);
		actionBar.addTab(tab);

		ActionBar.Tab tab2 = actionBar.newTab();
		tab2.setText(getString(R.string.administration));
		tab2.setTabListener(this);
		actionBar.addTab(tab2);
	}


	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
	{

		if (tab.getPosition() == 0)
		{
			// A new fragment is created on every selection, so fragment state is not kept across
			// tab switches.
			ft.replace(android.R.id.content, new OpenRelayFragment_());
		}
		else
		{
			ft.replace(android.R.id.content, new AdministrationFragment_());
		}

	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
	{

	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
	{

	}

}
