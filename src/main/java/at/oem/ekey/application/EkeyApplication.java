package at.oem.ekey.application;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import at.oem.ekey.R;
import at.oem.ekey.data.enums.CompanyEnum;
import at.oem.ekey.gui.screens.ExitActivity;
import at.oem.ekey.hwservice.service.HWServiceManager;

import com.crittercism.app.Crittercism;

/** THis calls manages all functions, that are global for the application. */

public class EkeyApplication extends Application {

	/***
	 * Singleton for the Application.
	 */
	private static EkeyApplication application;
	/**
	 * Set only through setDemoMode; nothing in this class reads it besides the getter, and it
	 * starts false.
	 */
	private boolean isDemoMode;
	private CompanyEnum company;
	/**
	 * Set by setLocked; one background transition consumes it, since onBecameBackground always
	 * clears it afterwards.
	 */
	private boolean mLocked;

	@Override
	public void onCreate() {
		super.onCreate();
		setUpReporting();

		// getApp() returns null until this line runs, so BundleSettings must not be used before
		// onCreate.
		application = this;

		//  application can be in background if received any call or in any other scenario.
		// if bluetooth is enabled and the application is not locked, the connection is closed
		// and the application exits.
		Foreground.Listener foreGroundListener = new Foreground.Listener() {
			
			@Override
			public void onBecameForeground() {
			}
			
			@Override
			public void onBecameBackground(Activity activity) {
				BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
						.getDefaultAdapter();
				// A null adapter means the device has no Bluetooth; then, or when Bluetooth is off
				// or mLocked is set, the app stays alive in the background.
				if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && !mLocked) {
					// close bluetooth connection
					closeBTConnection();
					
					// close all activities
					ExitActivity.exitApplication(activity.getApplicationContext());
					
					// Ends the process after the activities are closed, so nothing after this line
					// runs on that path.
					System.exit(0);
				}
				
				// Reached only when the exit branch was skipped, and resets the lock so it covers
				// one background event only.
				mLocked = false;
			}
		};
		
		Foreground.get(this).addListener(foreGroundListener);
	}

	public void setUpReporting() {
		// startegy to setup crittercism
		String crittercismKey = getResources().getString(
				R.string.keys_crittercism);
		Crittercism.initialize(getApplicationContext(), crittercismKey);
	}

	public void closeBTConnection() {
		// Delegates to the HWServiceManager singleton; this class keeps no connection state of its
		// own.
		HWServiceManager.getInstance().disconnectBT();
	}
	
	public static EkeyApplication getApp(){
		return application;
	}

	public boolean isDemoMode() {
		return isDemoMode;
	}

	public void setDemoMode(boolean isDemoMode) {
		this.isDemoMode = isDemoMode;
	}

	public CompanyEnum getCompany() {
		return company;
	}

	public void setCompany(CompanyEnum company) {
		this.company = company;
	}
	
	public boolean isCompany(CompanyEnum company){
		return this.company == company;
	}

	public void setLocked(boolean locked) {
		this.mLocked = locked;
	}
}
