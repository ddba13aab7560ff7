/*
 * Base activity that, on creation, asks for Bluetooth to be switched on, requests the location
 * permissions and, from Android Q on, prompts for the device location setting. onCreate runs these
 * three steps in that order, and each step opens a system screen or dialog only when its condition
 * is unmet, calling EkeyApplication.doNotClose() first. The location step reads the system
 * location mode. If that mode is off, it asks the Google Play services SettingsClient whether a
 * high-accuracy request can be met. A resolvable failure shows the system dialog, whose result
 * comes back through onActivityResult with REQUEST_CHECK_SETTINGS.
 */
package at.ekey.oem.gui.base;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import at.ekey.oem.application.EkeyApplication;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public abstract class PermissionActivity extends AppCompatActivity
{
	/**
	 * Request code handed to startResolutionForResult, so the dialog's outcome reaches
	 * onActivityResult with it. It shares the value 1 with the coarse permission code without
	 * clashing, because permission results arrive through onRequestPermissionsResult instead.
	 */
	protected static final int REQUEST_CHECK_SETTINGS = 1;
	private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
	private static final int PERMISSION_REQUEST_FINE_LOCATION = 2;
	/**
	 * Static, so it is shared by every instance of this class: once it is true, locationEnabled
	 * skips the settings dialog even in a newly created activity, until other code sets it false.
	 */
	public static boolean dialogIsShown = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		showEnableBluetoothDialog();

		checkLocationPermission();

		// The location-mode check runs only on API 29 and above; on lower levels only the
		// permission request is made.
		if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.Q)
			locationEnabled();
	}

	protected void showEnableBluetoothDialog()
	{
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		// The request is started with startActivity rather than startActivityForResult, so whether
		// the user agrees is not reported back here.
		if (!btAdapter.isEnabled())
		{
			EkeyApplication.doNotClose();
			
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivity(enableBtIntent);
		}
	}

	private void checkLocationPermission()
	{
		if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.M)
		{
			// Only one request may be pending, so a missing coarse permission is asked for together
			// with fine (request code 1); fine alone is asked for under request code 2.
			if (checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)!=PackageManager.PERMISSION_GRANTED)
			{
				EkeyApplication.doNotClose();
				
				if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.M)
					requestPermissions(new String[]
					{ android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION }, PERMISSION_REQUEST_COARSE_LOCATION);
			}
			else if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED)
			{
				EkeyApplication.doNotClose();
				
				if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.M)
					requestPermissions(new String[]
					{ android.Manifest.permission.ACCESS_FINE_LOCATION }, PERMISSION_REQUEST_FINE_LOCATION);
			}
		}
	}

	private void locationEnabled()
	{
		// When location is off, doNotClose is called on every call, but the settings check is
		// started only if the shared flag is still false.
		if (!isLocationEnabled(getApplicationContext()))
		{
			EkeyApplication.doNotClose();
			
			if (!dialogIsShown)
			{
				dialogIsShown = true;

				displayLocationSettingsRequest(this);
			}
		}
	}

	/**
	 * Checks the system location mode setting.
	 */
	private boolean isLocationEnabled(Context context)
	{
		if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.KITKAT)
		{
			int locationMode;
			try
			{
				locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
			}
			catch (Settings.SettingNotFoundException e)
			{
				e.printStackTrace();
				// A missing setting becomes 0, the value of LOCATION_MODE_OFF, so the check then
				// reports location as disabled.
				locationMode = 0;
			}

			return (locationMode!=Settings.Secure.LOCATION_MODE_OFF);
		}
		else
		{
			String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
			return !TextUtils.isEmpty(locationProviders);
		}
	}

	private void displayLocationSettingsRequest(Context context)
	{
		// The request asks for high accuracy with a 10000 ms interval and a 1000 ms fastest
		// interval. It only describes the needs that checkLocationSettings tests; no location
		// updates are started here.
		LocationRequest locationRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
				.setInterval(10 * 1000).setFastestInterval(1 * 1000);
		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
		// Marks location as required, which changes the wording of the dialog shown if a
		// resolution is needed.
		builder.setAlwaysShow(true);

		SettingsClient client = LocationServices.getSettingsClient(this);
		Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

		task.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>()
		{
			@Override
			public void onComplete(Task<LocationSettingsResponse> task)
			{
				try
				{
					// On success the response is not used; when the settings are not satisfied,
					// getResult throws ApiException carrying the status code.
					LocationSettingsResponse response = task.getResult(ApiException.class);
				}
				catch (ApiException exception)
				{
					// Only RESOLUTION_REQUIRED is handled; any other status code ends the callback
					// with no dialog shown.
					switch (exception.getStatusCode())
					{
						case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
							// Location settings are not satisfied. But could be fixed by showing the
							// user a dialog.
							try
							{
								// Cast to a resolvable exception.
								ResolvableApiException resolvable = (ResolvableApiException) exception;
								// Show the dialog by calling startResolutionForResult(),
								// and check the result in onActivityResult().
								resolvable.startResolutionForResult(PermissionActivity.this, REQUEST_CHECK_SETTINGS);
							}
							catch (IntentSender.SendIntentException e)
							{
								// Ignore the error.
							}
							break;
					}
				}
			}
		});
	}
}
