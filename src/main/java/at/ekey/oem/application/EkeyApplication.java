/*
 * Keeps one process-wide handle to the application object and some session values (company, demo
 * mode, lock). On each move between foreground and background it decides whether to drop the
 * Bluetooth link and run the SecurityGuard steps. A broadcast receiver registered in onCreate
 * turns three system events into instance flags: Bluetooth switched on, a location provider
 * enabled, and bond-state changes. The Foreground listener reads those flags and resets them. The
 * static shouldClose flag is shared by both paths and by outside callers through doNotClose and
 * doClose.
 */
package at.ekey.oem.application;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;

import at.ekey.oem.data.enums.CompanyEnum;
import at.ekey.oem.gui.common.SecurityGuard;
import at.ekey.oem.hwservice.service.HWServiceManager;

/**
 * Class that represents the Application.
 * Needed to monitor the framework based on the background state.
 * <p>Stores the application context</p>
 * 
 */
public class EkeyApplication extends Application{
	
	private static EkeyApplication application;
	
	/**
	 * Starts true, so leaving the app tears down Bluetooth unless some caller invoked doNotClose
	 * first; being static, it is one value for the whole process.
	 */
	private static boolean shouldClose = true;
	/**
	 * Written by the receiver and read by the foreground listener; wasBound starts true, so
	 * shouldClose is re-armed on every return until a bonded-to-none change is seen.
	 */
	private boolean btTurnedOn = false, locationTurnedOn = false, wasBound = true;
	private CompanyEnum company;
	private boolean isDemoMode;
	/**
	 * Suppresses the background teardown for a single transition only, because onBecameBackground
	 * clears it every time; setLocked(true) must be repeated before each transition it should
	 * cover.
	 */
	private boolean mLocked;
	private Thread thread = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		registerReceiver(mBroadcastReceiver, filter);
		
		application = this;
		Foreground.Listener listener = new Foreground.Listener(){
			
			// SecurityGuard.onResumeBackground sees the shouldClose value left from the previous
			// background transition, because the flag is reset only after this check.
			@Override
			public void onBecameForeground() {
				// когда становится активным приложением выполняем проверку на закрытие и вход через главный экран
				if (EkeyApplication.shouldClose) SecurityGuard.onResumeBackground(EkeyApplication.this.getBaseContext());
				// если приложение было свернуто во время открытия настроек bt или geolocation, то закрываем его
				if(btTurnedOn) {
					EkeyApplication.shouldClose = true;
					btTurnedOn = false;
				}
				if(locationTurnedOn) {
					EkeyApplication.shouldClose = true;
					locationTurnedOn = false;
				}
				// определяем, нужно ли закрыть
				if(wasBound) {
					// Example: with a bond just completed, wasBound is true, so an earlier
					// doNotClose is undone on return; after a bond is removed, wasBound is false
					// and shouldClose is forced false, so the next background transition keeps the
					// connection.
					if(!EkeyApplication.shouldClose) {
						EkeyApplication.shouldClose = true;
					}
				} else if(!wasBound) {
					EkeyApplication.doNotClose();
				}
			}

			@Override
			public void onBecameBackground(Activity activity) {
				BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
				if(bt != null) {
					// A device without a Bluetooth adapter, one with the adapter off, a set lock
					// or a cleared shouldClose all skip both the disconnect and the SecurityGuard
					// call.
					if(bt.isEnabled() && mLocked == false && EkeyApplication.shouldClose) {
						closeBTConnection();
						SecurityGuard.onStopBackground(EkeyApplication.this.getBaseContext());
					}
				}
				mLocked = false;
			}
		};
		Foreground.get(this).addListener(listener);
	}
	
	public static void doNotClose() {
		EkeyApplication.shouldClose = false;
	}
	
	public static void doClose() {
		EkeyApplication.shouldClose = true;
	}
	
	public void closeBTConnection() {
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
	
	public void setCompany(CompanyEnum c) {
		company = c;
	}
	
	public boolean isCompany(CompanyEnum c) {
		return company==c;
	}
	
	public void setLocked(boolean b) {
		this.mLocked = b;
	}
	
	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();
	        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				final int connectionState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 
						BluetoothAdapter.ERROR);
				if(connectionState != BluetoothAdapter.STATE_OFF) {
					if( connectionState == BluetoothAdapter.STATE_ON ) {
						btTurnedOn = true;
					}
				}
	        } else if (action.equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
	        	LocationManager manager = (LocationManager) context.getSystemService( Context.LOCATION_SERVICE );
	        	boolean isGPSEnabled = manager.isProviderEnabled( LocationManager.GPS_PROVIDER );
	        	boolean isNetworkEnabled = manager.isProviderEnabled( LocationManager.NETWORK_PROVIDER );
	        	if(isGPSEnabled || isNetworkEnabled) locationTurnedOn	= true;
	        } else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
	        	int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
	            int previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
	            // The start of pairing changes nothing. Only a finished bond (BONDING to BONDED)
	            // or a removed bond (BONDED to NONE) updates wasBound; any other change, such as
	            // BONDING to NONE, leaves it alone.
	            if(previousBondState == BluetoothDevice.BOND_NONE && bondState == BluetoothDevice.BOND_BONDING) {
	            	return;
	            }
	            if(previousBondState == BluetoothDevice.BOND_BONDING && bondState == BluetoothDevice.BOND_BONDED) {
	            	wasBound = true;
	            	return;
	            }
	            if(previousBondState == BluetoothDevice.BOND_BONDED && bondState == BluetoothDevice.BOND_NONE) {
	            	wasBound = false;
	            }
	        }
	    }
	};
	
}
