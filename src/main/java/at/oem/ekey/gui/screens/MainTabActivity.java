/*
 * Entry screen with two action-bar tabs: one swaps in OpenRelayFragment_ and the other
 * AdministrationFragment_ as the whole content. onCreate routes first. Without a stored serial
 * number it opens registration. With app-code protection it opens the code screen until the code
 * has been entered. Otherwise it may show the disclaimer and starts two firmware checks against
 * the web service. Each check that reports an update stores it in BundleSettings and posts a
 * notification that reopens this activity. Tabs are built in onResume once registration exists,
 * and SecurityGuard is told of each stop and resume.
 */
package at.oem.ekey.gui.screens;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import at.oem.ekey.R;
import at.oem.ekey.data.BtDevice;
import at.oem.ekey.data.BundleSettings;
import at.oem.ekey.data.FirmwareInfo;
import at.oem.ekey.database.DatabaseManager;
import at.oem.ekey.gui.base.BaseViewPagerActivity;
import at.oem.ekey.gui.common.SecurityGuard;
import at.oem.ekey.gui.screens.maintabactivity.AdministrationFragment_;
import at.oem.ekey.gui.screens.maintabactivity.OpenRelayFragment_;
import at.oem.ekey.hwservice.handler.ResultHandler;
import at.oem.ekey.webservice.WebService;

import com.actionbarsherlock.app.ActionBar;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;

import java.sql.SQLException;

@EActivity(R.layout.activity_main_tab)
public class MainTabActivity extends BaseViewPagerActivity implements
		ActionBar.TabListener {

	private static final String TAG = "MainTabActivity";

	@Extra("at.bluesource.ekey.maintabact_codeentered")
	protected boolean mIsCodeEntered = false;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		Log.i(getClass().getName(), "onCreate");
		// check for serialnumber
		if (BundleSettings.getSerialnumber().equals("-1")) {
			// The follow-up screen is started without finishing this activity, so the theme and
			// action-bar setup below still run.
			RegistrationActivity_.intent(this).start();
		} else {
			if (BundleSettings.getAppCodeEnabled() && !mIsCodeEntered) {
				AppCodeActivity_.intent(this).start();
			} else {

				if (!BundleSettings.isDisclaimerRead()) {
					DisclaimerActivity_.intent(this).start();
				}
				// Both checks run only when the app is registered and the code step is passed or
				// disabled; starting the disclaimer does not stop them.
				checkScannerFirmware();
				checkDeviceFirmware();
			}

		}
		setWithoutDividerTheme(BundleSettings.getCompany());
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setIcon(R.drawable.nothing);

	}

	/**
	 * Asks the web service about control-unit firmware. A MicroPlus device sends its own serial
	 * and software version with type 1. Other devices send the separate device serial and version
	 * with type 2. A SQLException from the database skips the check.
	 */
	private void checkDeviceFirmware() {
		BtDevice device = null;
		String deviceSWversion = null;
		String deviceSerial = null;
		int fwType = 0;
		try {
			device = DatabaseManager.getInstance().getDevice();
			if(device.isMicroPlus()){
				deviceSerial = device.getSerialNumber();
				deviceSWversion = device.getSwVersion();
				fwType = 1;
			}else{
				deviceSerial = device.getDeviceSerialNumber();
				deviceSWversion = device.getDeviceSwVersion();
				fwType = 2;
			}
			Log.i(getClass().getName(), "Checking Controlunit Firmware");
			// Copied into a final local because the anonymous handler can capture only final
			// locals.
			final int fwtype = fwType;
			WebService.getInstance().getFirmwareInfo(deviceSerial,
					deviceSWversion,new ResultHandler<FirmwareInfo>(){
				@Override
				protected void onResult(FirmwareInfo data) {
					// Only result 0 together with an update count above 0 stores and announces the
					// firmware; for example, result 0 with update 0 does nothing.
					if(data.getResult() == 0){
						if(data.getUpdate() > 0){
							//saving update
							BundleSettings.setFirmwareAvailableSE(
									MainTabActivity.this, data.getSerial(), 
									data.getVersion(), data.getChangeLog(), fwtype);
							showFirmwareNotification(data.getVersion(), data.getChangeLog());
						}
					}
					super.onResult(data);
				}
				@Override
				protected void onError(Exception ex) {
					super.onError(ex);
				}
			});
		} catch (SQLException e) {
//			nothing to check
		}
	}

	/**
	 * Asks about scanner firmware. On a MicroPlus that has both an external scanner serial and
	 * version, those are sent. Otherwise the device's own serial and version are sent, so a
	 * MicroPlus without external scanner data queries the same pair as checkDeviceFirmware.
	 * Updates are stored as FS firmware with type 1.
	 */
	private void checkScannerFirmware() {
		BtDevice device = null;
		String deviceSWversion = null;
		String deviceSerial = null;
		try {
			device = DatabaseManager.getInstance().getDevice();
			Log.i(getClass().getName(), "Checking Scanner Firmware");
			if(device.isMicroPlus() && device.getExtFSSerialNumber() != null 
					&& device.getExtFSSwVersion() != null){
				deviceSerial = device.getExtFSSerialNumber();
				deviceSWversion = device.getExtFSSwVersion();
			}else{
				deviceSerial = device.getSerialNumber();
				deviceSWversion = device.getSwVersion();
			}

			WebService.getInstance().getFirmwareInfo(deviceSerial,
					deviceSWversion,new ResultHandler<FirmwareInfo>(){
				@Override
				protected void onResult(FirmwareInfo data) {
					if(data.getResult() == 0){
						if(data.getUpdate() > 0){
							//saving update
							BundleSettings.setFirmwareAvailableFS(
									MainTabActivity.this, data.getSerial(), 
									data.getVersion(), data.getChangeLog(), 1);
							showFirmwareNotification(data.getVersion(), data.getChangeLog());
						}
					}
					super.onResult(data);
				}
				@Override
				protected void onError(Exception ex) {
					super.onError(ex);
				}
			});
		} catch (SQLException e) {
			//nothing to check
		}
	}

	/**
	 * Builds a notification whose tap opens MainTabActivity_ the way a launcher start does.
	 */
	private void showFirmwareNotification(String version, String changelog) {
		String ticker = getResources().getString(R.string.notification_firmware_title);
		String contentText = getResources().getString(R.string.notification_firmware_message,version, changelog);
		//SET NOTIFICATION
		Intent notificationIntent = new Intent(Intent.ACTION_MAIN, null);
		//based on if your app is started normally
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// If MainTabActivity_ is already in the task, activities above it are cleared instead of
		// stacking another copy.
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		ComponentName comp = new ComponentName(this, MainTabActivity_.class);
		notificationIntent.setComponent(comp);
		PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);

		Notification mNotification = new NotificationCompat.Builder(this)
				.setContentText(contentText)
				.setContentTitle(ticker)
				.setAutoCancel(true)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentIntent(pIntent).setDefaults(Notification.DEFAULT_SOUND)
				.setOnlyAlertOnce(true)
				.build();

		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Both checks use the same id, so a second update notice replaces the first instead of
		// adding another.
		manager.notify(1234, mNotification);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Paired with the SecurityGuard.onResume call in onResume; both receive the base context.
		SecurityGuard.onStop(getBaseContext());
	}

	@Override
	protected void onResume() {
		super.onResume();
		SecurityGuard.onResume(getBaseContext());
		if (!BundleSettings.getSerialnumber().equals("-1")) {
			// onResume runs on every return to the screen; the count check keeps the two tabs from
			// being added again.
			if (getSupportActionBar().getTabCount() == 0) {
				setupTabs();
			}
		}
	}

	private void setupTabs() {
		// tab bar settings
		getSupportActionBar().setNavigationMode(
				ActionBar.NAVIGATION_MODE_TABS);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);

		// Open Relay tab
		ActionBar.Tab tab = getSupportActionBar().newTab();
		tab.setText(getString(R.string.title_openrelay));
		tab.setTabListener(this);
		getSupportActionBar().addTab(tab);

		// administration tab
		ActionBar.Tab tab2 = getSupportActionBar().newTab();
		tab2.setText(getString(R.string.administration));
		tab2.setTabListener(this);
		getSupportActionBar().addTab(tab2);
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {

		// Position 0 is the first tab added in setupTabs; every other position opens
		// administration. A new fragment is created on each selection.
		if (tab.getPosition() == 0) {
			ft.replace(android.R.id.content, new OpenRelayFragment_());
		} else {
			ft.replace(android.R.id.content, new AdministrationFragment_());

		}

	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

	}

}
