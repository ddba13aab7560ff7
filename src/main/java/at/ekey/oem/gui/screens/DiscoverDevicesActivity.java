/*
 * Runs Bluetooth discovery while the screen is in the foreground, lists found devices whose names
 * match a fixed set of patterns, and returns the chosen one to the caller. onCreate registers one
 * receiver for found, started, finished, UUID and bond-state broadcasts and onDestroy unregisters it;
 * onResume starts a scan and onPause cancels it. Tapping an unbonded device starts bonding, and the result is
 * sent only when the bond-state broadcast reports it bonded. The result carries a serial, which is
 * the remembered 14-digit name for that MAC when one was seen, and the MAC itself.
 * connectAndSwitchFS logs into a device, then unpairs it and scans again.
 */
package at.ekey.oem.gui.screens;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import at.ekey.oem.R;
import at.ekey.oem.application.EkeyApplication;
import at.ekey.oem.data.BtDevice;
import at.ekey.oem.data.BundleSettings;
import at.ekey.oem.gui.base.BaseActivity;
import at.ekey.oem.gui.common.CommonListCell;
import at.ekey.oem.gui.widgets.Dialogs;
import at.ekey.oem.hwservice.bluetooth.BluetoothManager;
import at.ekey.oem.hwservice.handler.ResultDeviceHandler;
import at.ekey.oem.hwservice.service.HWServiceManager;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.ItemClick;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Searches for nearby Bluetooth devices and returns the selected one.
 */

@EActivity(R.layout.activity_discover_devices)
public class DiscoverDevicesActivity extends BaseActivity {

	@ViewById(R.id.discovered_device_list)
	ListView mLstDevices;
	@ViewById(R.id.progress_view)
	View mViewProgress;
	
	/**
	 * One receiver instance, registered in onCreate and unregistered in onDestroy, so the bond-state
	 * broadcast still arrives while the system's pairing prompt pauses this screen.
	 */
	private BluetoothBroadcastReceiver mReceiver = new BluetoothBroadcastReceiver();	
	private BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
	/**
	 * Built in initViews during onCreate. startDiscovery notifies it, so a scan must not start
	 * before the views are bound; onResume satisfies this.
	 */
	private ArrayAdapter<BluetoothDevice> mListAdapter;
	/**
	 * True only between a DISCOVERY_STARTED broadcast and the next DISCOVERY_FINISHED or onPause.
	 * It keeps the no-device dialog from appearing for a scan this screen never saw begin.
	 */
	private boolean mDiscoveryStarted;
	/**
	 * Backing list of the adapter. It is changed in place, and the adapter is notified after each
	 * change.
	 */
	private List<BluetoothDevice> mFoundDevices = new ArrayList<BluetoothDevice>();
	/**
	 * Maps a MAC address to a device name of exactly 14 digits. It is filled while scanning and
	 * read when the result is built.
	 */
	private Map<String, String> mDeviceMap = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	setWithDividerTheme(BundleSettings.getCompany());
		super.onCreate(savedInstanceState);
	    
		// Register the BroadcastReceiver
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);	
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);	
		filter.addAction(BluetoothDevice.ACTION_UUID);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		registerReceiver(mReceiver, filter); 
	}
	
	@Override 
	protected void onResume() { 
	    super.onResume();
		
		// Started only after registering, so the DISCOVERY_STARTED broadcast reaches the receiver.
		startDiscovery();
	}
	
	@Override 
	protected void onPause() { 
	    super.onPause();
	    
    	// stop scanning if we are already scanning a device
    	if (mBtAdapter.isDiscovering()) {
    		mBtAdapter.cancelDiscovery();
    	}
    	// Reset so that the FINISHED broadcast of this cancelled scan shows no dialog.
    	mDiscoveryStarted = false;
	}
	
	@Override 
	protected void onDestroy() { 
	    super.onDestroy();
		unregisterReceiver(mReceiver);
	}
	
	protected void startDiscovery(){
    	// stop scanning if we are already scanning a device
    	if (mBtAdapter.isDiscovering()) {
    		mBtAdapter.cancelDiscovery();
    	}
    	// Set progressbar visible "searching devices..."
		if (mViewProgress != null && mViewProgress.getVisibility() == View.INVISIBLE) {
    		// Only INVISIBLE is switched back; a GONE view stays hidden.
    		mViewProgress.setVisibility(View.VISIBLE);
    	}

		// Because any running scan was cancelled above, each call begins a fresh scan.
		mBtAdapter.startDiscovery();
    	
    	// Cleared after the scan is requested. Found broadcasts are delivered on the main thread,
    	// which is busy in this method, so none can slip in between the start and the clear.
    	mDeviceMap.clear();
    	mFoundDevices.clear();
    	mListAdapter.notifyDataSetChanged();
	}

	@AfterViews
	void initViews(){
		mViewProgress.setVisibility(View.VISIBLE);
		// Layout resource 0 is never used, because getView builds its own cells.
		mListAdapter = new ArrayAdapter<BluetoothDevice>(this, 0, mFoundDevices){

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				BluetoothDevice bluetoothDevice = getItem(position);			
				CommonListCell cell; 
				// Recycles the old row only when it is a CommonListCell; otherwise a new cell is
				// made.
				if(convertView != null && convertView instanceof CommonListCell){
					cell = (CommonListCell) convertView;
				}else{
					cell = new CommonListCell(DiscoverDevicesActivity.this);
				}
				// The title shows the MAC address and the text shows the device name.
				cell.setTitle(bluetoothDevice.getAddress());
				cell.setText(bluetoothDevice.getName());
				cell.setResId(R.drawable.icon_lock);
				cell.setCustomDividerVisible(false);
				cell.inflate();
				return cell;
			}
			
		};
		mLstDevices.setAdapter(mListAdapter);
    }
	
    /**
     * Runs on the UI thread. Sets the current device name, drops the current connection, then logs
     * into the device by name. Success and error both set the stored serial number to "-1", remove
     * the bond and rescan, so the screen ends up listing devices again.
     */
    @UiThread
    protected void connectAndSwitchFS(final BluetoothDevice device){
    	BluetoothManager.getInstance().setmCurrentDeviceName(device.getName());
    	BluetoothManager.getInstance().onConnectionLost();
    	
    	// connect with new FS
		HWServiceManager.getInstance().login(device.getName(), new ResultDeviceHandler(){

			@Override
			protected void onResult(final BtDevice result) {

				Log.d(getClass().getName(), "switch FS started");
				BluetoothManager.getInstance().onConnectionLost();
				BundleSettings.setSerialnumber("-1");

				unpairDevice(device);
				startDiscovery();
			}
			
			@Override
			protected void onError(final Exception e) {
				super.onError(e);
				BundleSettings.setSerialnumber("-1");
				unpairDevice(device);
				startDiscovery();
			}
		});
    }
    
    private void unpairDevice(BluetoothDevice device) {
        try {
            // removeBond is not part of the public BluetoothDevice API, so it is looked up and
            // called by reflection. Any failure is only logged.
            Method m = device.getClass()
                .getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) { 
        	Log.e(this.getClass().getName(), e.getMessage()); 
        }
    }
    
    /**
     * Runs on the main thread. Each action is checked in turn, and one intent carries a single
     * action.
     */
    private class BluetoothBroadcastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				Log.d(getClass().getName(), "Bluetooth discovery device found");
				try{
					// Get the BluetoothDevice object from the Intent
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					Log.d(getClass().getName(), "Device: " + device.getName());
					Log.d(getClass().getName(), "Device MAC: " + device.getAddress());
					
					// add device if it is a ekey device and remember the serial number of devices named by it
				    if (device != null && device.getName() != null) {
				    	String deviceName = device.getName();
				    	
				    	// A device is listed if its name contains one of these markers or consists
				    	// entirely of 7 to 14 digits. For example, "1234567" matches, while
				    	// "123456" and "12345a7" do not, since matches needs the whole name.
				    	if(deviceName.contains("ekey") 
				    			|| deviceName.contains("BM+SR")
				    			|| deviceName.contains("BlueMod+SR")
				    			|| deviceName.matches("[0-9]{7,14}+")
				    			|| deviceName.contains("glutz")
				    			|| deviceName.contains("msl")
				    			|| deviceName.contains("bks")){
							// FOUND can fire more than once for one device. BluetoothDevice
							// equality is by address, so each device is listed once.
							if(!mFoundDevices.contains(device)){
								mFoundDevices.add(device);		
							}
							// Only names of exactly 14 digits are remembered, and the first one
							// seen for a MAC is kept.
							if (deviceName.matches("\\d{14}") && !mDeviceMap.containsKey(device.getAddress())){
								mDeviceMap.put(device.getAddress(), deviceName);
							}

							mListAdapter.notifyDataSetChanged();
						}
					}	
				}catch (Exception e){
					// Any failure while handling a found device resets the Bluetooth connection,
					// leaves demo mode, recreates the service manager and leaves the screen.
					Log.e(getClass().getName(), "Exception while getting BT device info", e);

					HWServiceManager.getInstance().resetBTConnection();
					EkeyApplication.getApp().setDemoMode(false);
					HWServiceManager.createInstance();
					onBackPressed();
				}
			}			
			// When discovery starts device
			if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
				mDiscoveryStarted = true;
				Log.d(getClass().getName(), "Bluetooth discovery started");
			}		
			// When discovery is finished
			if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				Log.d(getClass().getName(), "Bluetooth discovery finished");
				mViewProgress.setVisibility(View.INVISIBLE);
				// The no-device dialog appears only if nothing was listed and this screen saw the
				// scan start.
				if(mFoundDevices.isEmpty() && mDiscoveryStarted){
					showNoDeviceFoundDialog();
				}
				mDiscoveryStarted = false;
			}	
			// When the device is bonded, return it to the caller
			if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// This completes the bonding started in onDeviceSelected: a bonded device ends the
				// screen with a result.
				if(device.getBondState() == BluetoothDevice.BOND_BONDED){
					goToRegistrationActivity(device);
				}
			}
		}		
    }

	/**
	 * An unbonded device only starts bonding here, and the screen returns it once the bond-state
	 * broadcast reports BOND_BONDED. If createBond throws, the device is returned unbonded.
	 * Devices that are bonded or still bonding return at once.
	 */
	@ItemClick(R.id.discovered_device_list)
	void onDeviceSelected(BluetoothDevice item) {
		if (item.getBondState() == BluetoothDevice.BOND_NONE) {
			try {
				mBtManager.createBond(item);
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		goToRegistrationActivity(item);
	}

	/**
	 * The serial sent back is the remembered 14-digit name for this MAC if there is one, and the
	 * current name otherwise. For example, a device whose scan reported "12345678901234" is
	 * returned with that serial even if getName now gives something else.
	 */
	private void goToRegistrationActivity(BluetoothDevice item) {
		String name = item.getName();
		String mac = item.getAddress();
		if (mDeviceMap.containsKey(mac)){
			name = mDeviceMap.get(mac);
			Log.d(getClass().getName(), "SN Updated: " + item.getName() + " to " + name);
		}
		mBtManager.setCurrentBtDevice(item);

		Intent result = new Intent();
		result.putExtra("serial", name);
		result.putExtra("mac", mac);

		// Returns RESULT_OK with the "serial" and "mac" extras and closes the screen at once.
		setResult(RESULT_OK, result);
		this.finish();
	}

	/**
	 * The OK button finishes without setting a result, so the caller receives RESULT_CANCELED.
	 */
	public void showNoDeviceFoundDialog(){
		Dialogs.showTextOnlyDialog(
				this, 
				getString(R.string.bluetooth_conn_notFound), 
				getString(R.string.info_no_bt_fingerscanner_found), 
				null, 
				null, 
				getString(R.string.ok), 
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						DiscoverDevicesActivity.this.finish();
					}
				}
		);
	}
}
