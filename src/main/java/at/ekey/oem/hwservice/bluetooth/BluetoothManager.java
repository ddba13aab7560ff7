package at.ekey.oem.hwservice.bluetooth;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import at.ekey.oem.R;
import at.ekey.oem.application.EkeyApplication;
import at.ekey.oem.application.Foreground;
import at.ekey.oem.data.BundleSettings;
import at.ekey.oem.data.EkeyBtEntity;
import at.ekey.oem.data.enums.HWExceptionEnum;
import at.ekey.oem.gui.screens.HomeViewPagerActivity;
import at.ekey.oem.gui.screens.HomeViewPagerActivity_;
import at.ekey.oem.gui.screens.MainTabActivity;
import at.ekey.oem.gui.screens.MainTabActivity_;
import at.ekey.oem.gui.screens.RegistrationActivity;
import at.ekey.oem.gui.screens.RegistrationActivity_;
import at.ekey.oem.gui.screens.RelayDetailActivity;
import at.ekey.oem.gui.screens.RelayDetailActivity_;
import at.ekey.oem.gui.screens.SecCodeActivity;
import at.ekey.oem.gui.screens.SecCodeActivity_;
import at.ekey.oem.gui.screens.UserDetailsActivity;
import at.ekey.oem.gui.screens.UserDetailsActivity_;
import at.ekey.oem.hwservice.handler.HWException;
import at.ekey.oem.hwservice.handler.ResultHandler;
import at.ekey.oem.hwservice.handler.ResultVoidHandler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

/*
 * The BluetoothManager is the central class which connects the HwService with the Bluetooth Service. 
 * It manages the initial connection and reconnects. 
 * Furthermore it provides a method for sending the Hardware request
 */
public class BluetoothManager {
    // singleton instance
    private static BluetoothManager instance = null;

    private BluetoothMessageService mBtService;
    private BluetoothAdapter mBtAdapter;
    private BluetoothDevice mBtDevice;
    private String mCurrentDeviceName = "";
    private String mCurrentDeviceMac = "";
    private BluetoothState mState = BluetoothState.Disconnected;
	
    private boolean mHeartbeatEnabled = true;
    private Timer mHBTimer;
    private static final int HEARTBEAT_INTERVAL = 10000;
    private HeartbeatTimerTask mHbTask;
	
    private static final String TAG = BluetoothManager.class.getSimpleName();
	
    NotificationManager notMan;
	
    public static BluetoothManager getInstance() {
	if (instance == null) {
	    instance = BluetoothManager_.getInstance_(EkeyApplication.getApp()
		    .getApplicationContext());
	}
		
	return instance;		
    }
	
    public BluetoothManager() {
	mBtService = new BluetoothMessageService(BluetoothManager.instance);
		
	mCurrentDeviceName = BundleSettings.getSerialnumber();
	mCurrentDeviceMac = BundleSettings.getDeviceMac();
		
	mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		
	IntentFilter intentFilter = new IntentFilter();
	intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
	intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
	intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		
	EkeyApplication.getApp().registerReceiver(mReceiver, intentFilter);
    }
	
    public BluetoothState getBtState() {
	return mState;
    }
	
    // Getter and setter
    public String getCurrentDeviceName() {
	return mCurrentDeviceName;
    }

    public String getCurrentDeviceMac() {
	return mCurrentDeviceMac;
    }
	
    public void setmCurrentDeviceName(String currentDeviceName) {
	mCurrentDeviceName = currentDeviceName;
    }

    public void setCurrentDeviceMac(String currentDeviceMac) {
	mCurrentDeviceMac = currentDeviceMac;
    }
	
    // Clean up the object
    @Override
    protected void finalize() throws Throwable {		
	super.finalize();
	mBtService.disconnect();
	stopHeardBeat();
	EkeyApplication.getApp().unregisterReceiver(mReceiver);
    }
		
    // Connects to the device with the given MAC, searching for it if it is not paired
    private void connect(String deviceMac, boolean autoRetry, boolean forceSearch) {
	mBtService.setRetry(autoRetry);
	Log.i(TAG, "fubar try connect");
	if (forceSearch || mState != BluetoothState.Connected 
		&& mState != BluetoothState.Connecting) { 
	
	    // Create new Message service to discard all messages that might be send later
	    mBtService = new BluetoothMessageService(BluetoothManager.instance);
	    mCurrentDeviceMac = deviceMac;
			
	    Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
			
	    for (BluetoothDevice device : pairedDevices) {
		Log.i(TAG, "fubar paired device found " + device.getName());
		if (device.getAddress().equals(deviceMac)) {
						
		    Log.i(TAG, "fubar connect by mac " + deviceMac);
		    mBtAdapter.cancelDiscovery();
		    mBtService.connect(device);
		        
		    return;
		}
	    }
			
	    // Stop discovering before connecting
	    mBtAdapter.cancelDiscovery();
			
	    mBtService.connect(mBtAdapter.getRemoteDevice(deviceMac));
	    onSearching();
	    mBtAdapter.startDiscovery();
	    Log.i(TAG, "fubar start discovery");
	} else {
	    mBtService.connect(mBtAdapter.getRemoteDevice(mCurrentDeviceMac));
	}
    }
	
    public <T> void sendRequest(BluetoothAction action, String path, List<BluetoothParam> params, 
	    EkeyBtEntity entity, ResultHandler<T> handler, boolean sendAppCode) {
	sendRequest(new BluetoothRequest<T>(action, path, params, entity, handler, sendAppCode));
    }
	
    // Requests waiting for the connection, oldest first; onConnected sends them, onConnectionLost fails them
    private final Queue<BluetoothRequest> mStoredRequests = new ConcurrentLinkedQueue<BluetoothRequest>();
	
    // Method for sending requests to the bluetooth device
    public <T> void sendRequest(final BluetoothRequest<T> request) {
	final ResultHandler<T> handler = request.getHandler();
		
	// First check of the ekey is connected
	if (!mCurrentDeviceMac.equals("") && mState == BluetoothState.Connected) {
	   
	    // Right now we are only sending one single command to the bluetooth device.
	    final String data = serializeMessage(request.getAction(), request.getPath(), 
		    request.getParams(), request.getEntity(), request.isSendAppCode());
				
	    // Create a result handler which receives a Bluetooth specific answer (split the message body and status code, ...)
	    // and sends back a parsed object with a status code over the given handler
	    onSendRequest();
			
	    ResultHandler<String> btHandler = new ResultHandler<String>(handler != null ? handler.getTimeout()
		    : ResultHandler.getDefaultTimeout()) {

		@Override
		protected void onResult(String result) {
		    onReceivedAnswer();
					
		    if (handler == null)
			return;
		    
		    // Parse the received Bluetooth message		
		    if(!result.contains("\u0004")) {
			handler.onServiceError(new Exception("EOT missing"));
		    } else {
			int statusCode = getStatusCode(result);
			
			if(statusCode != HWExceptionEnum.Ok.getStatusCode()) {			
			    // Inform the handler if the BT device has recognized an error
			    handler.onServiceError(new HWException(HWExceptionEnum.getEnumByValue(statusCode)));
			    
			    if(statusCode != HWExceptionEnum.LastAccessDeleted.getStatusCode()) {
				return;
			    }
			}
					
			T entity = null;
			
			if(!(handler instanceof ResultVoidHandler)) {
			    try {
				// Let the handler parse the body of the Bluetooth message
				entity = handler.tryParse(result);
			    } catch (Exception e) {
				Log.e(getClass().getName(), "Error parsing entity", e);
			    }
						
			    // Send back the parsed result
			    if (entity != null) {
				handler.onServiceResult(entity);
			    } else {
				handler.onServiceError(new HWException(HWExceptionEnum.DeserializationFailed));
			    }
			} else {
			    handler.onServiceResult(null);
			}
		    }

		}

		@Override
		protected void onError(Exception e) {
		    onReceivedAnswer();
		    
		    if (handler != null)
			handler.onServiceError(e);
		}
	    };

	    // Finally send the serialized request over the bluetooth connection
	    sendMsg(data, btHandler);
	} else {
	    // If the Ekey is not connected. It search for the device and try to connect
	    if(!mCurrentDeviceMac.equals("")) {
		// Store the request for later use when the device is connected; a connection already
		// under way sends it too
		mStoredRequests.add(request);
		
		if (mState == BluetoothState.Disconnected || mState == BluetoothState.Searching)
		    connect(mCurrentDeviceMac, false, true);
	    } else if (handler != null) {
		handler.onServiceError(new HWException(HWExceptionEnum.NoConnection));
	    }
	}
    }
	
    // Send the message over the bluetooth connection
    private void sendMsg(String message, ResultHandler<String> handler) {
	mBtService.send(message, handler);
    }
	
    public void onSearching() {
	if (mState != BluetoothState.Searching) {
	    updateStatusListener(mState, BluetoothState.Searching);
	    mState = BluetoothState.Searching;
	} 
    }

    public void onConnecting() {
	if (mState != BluetoothState.Connecting && mState != BluetoothState.Connected) {
	    updateStatusListener(mState, BluetoothState.Connecting);
	    mState = BluetoothState.Connecting;        
	}
    }

    public void onConnected() {
	if (mState != BluetoothState.Connected) {
	    updateStatusListener(mState, BluetoothState.Connected);
	    mState = BluetoothState.Connected;
	    showNotificationBt(true);
	    
	    BluetoothRequest stored;
	    while ((stored = mStoredRequests.poll()) != null) {
		sendRequest(stored);
	    }
	}
    }

    public void onConnectionLost() {
	if (mState != BluetoothState.Disconnected) {
	    updateStatusListener(mState, BluetoothState.Disconnected);
	    mState = BluetoothState.Disconnected;
	    mBtService.disconnect();
	    showNotificationBt(false);
	    
	    BluetoothRequest stored;
	    while ((stored = mStoredRequests.poll()) != null) {
		if (stored.getHandler() != null)
		    stored.getHandler().onServiceError(new HWException(HWExceptionEnum.NoConnection));
	    }
	}
    }
	
    public void onSendRequest() {
	if(mStatusChangedListener != null)
	    mStatusChangedListener.onSendRequest();
    }

    public void onReceivedAnswer() {
	if(mStatusChangedListener != null)
	    mStatusChangedListener.onReceiveAnswer();
    }

    // Receiver will get the responses from the bluetooth adapter and controls the connection
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
	public void onReceive(Context context, Intent intent) {
	    String action = intent.getAction();
			
	    if (BluetoothDevice.ACTION_FOUND.equals(action)) {
		try {
		    // Get the device..
		    BluetoothDevice device = intent
			    .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		    Log.i(TAG, "fubar device found " + device.getName());
		    if (device.getName().equals(mCurrentDeviceName)) {
			Log.i(TAG, "fubar connecting to " + device.getName());
			onConnecting();
			BundleSettings.setDeviceMac(device.getAddress());            
			mCurrentDeviceMac = device.getAddress();
			mBtService.connect(device);
		    }
		} catch (Exception e) {				
		}
	    } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
		if (mState == BluetoothState.Searching) {
		    onConnectionLost();
		}

		Log.i(TAG, "fubar discovery finished");
	    } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
		final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
			BluetoothAdapter.ERROR);

		switch (state) {
		case BluetoothAdapter.STATE_OFF:
		    break;
		case BluetoothAdapter.STATE_TURNING_OFF:
		    break;
		case BluetoothAdapter.STATE_ON:
		    if (Foreground.get().isForeground() && !getCurrentDeviceMac().equals("")) {
			connect(mCurrentDeviceMac, false, false);
		    }
		    break;
		case BluetoothAdapter.STATE_TURNING_ON:
		    break;
		}
	    }
	}
    };
	
    public boolean createBond(BluetoothDevice btDevice)
	    throws Exception {
	Class<?> class1 = Class
		.forName("android.bluetooth.BluetoothDevice");
	Method createBondMethod = class1.getMethod("createBond");
	return (Boolean) createBondMethod.invoke(btDevice);
    }
	
    // Listener for bluetooth connection updates
    OnBtStatusChangedListener mStatusChangedListener = null;
	
    public void setOnBtStatusChangedListener(OnBtStatusChangedListener listener) {
	mStatusChangedListener = listener;
    }
	
    OnBtErrorListener mBtErrorListener = null;
	
    public void setOnBtErrorListener(OnBtErrorListener listener) {
	mBtErrorListener = listener;
    }
	
    public void onBluetoothError(Exception e) {
	if (mBtErrorListener != null) {
	    mBtErrorListener.onBlueoothError(e);
	}
    }

    private String serializeMessage(BluetoothAction action, String path,
	    List<BluetoothParam> params, EkeyBtEntity entity, boolean sendAppCode) {
		
	// Create request with url & action
	String message = action.toString() + "/" + path;
		
	// Add parameter
	if(sendAppCode) {
	    if(params == null) {
		params = new ArrayList<BluetoothParam>();
	    }
			
	    // Add device code if available
	    String deviceCode = BundleSettings.getSecureDeviceCode();
			
	    if ((action == BluetoothAction.PUT) || (deviceCode != null && 6 == deviceCode.length())) {
		params.add(new BluetoothParam("AppCode", deviceCode));
	    }
	}
		
	if (params != null && params.size() > 0) {
	    message += "?";
			
	    for (int i = 0; i < params.size(); i++) {
		if (i != 0) {
		    message += "&";
		}

		message += params.get(i).toString();
	    }
	}
		
	// Append the JSON body of the entity
	if (entity != null) {
	    message += entity.getJsonString();
	}
		
	// add EOT for bluetooth connection
	message += "\u0004";

	return message;		
    }
	
    // get the status code from the received message
    private int getStatusCode(String msg) {
	int errorCode = HWExceptionEnum.Unkown.getStatusCode();
		
	try {
	    msg = msg.trim();
			
	    String statusCode = "";
			
	    for (int i = 0; i < msg.length(); i++) {
		char c = msg.charAt(i);
				
		if (!Character.isDigit(c)) {
		    break;
		}
		statusCode += c;
	    }
			
	    errorCode = Integer.parseInt(statusCode);
	} catch (Exception e) {
		
	}
		
	return errorCode;
    }
	
    public void updateStatusListener(BluetoothState oldState, BluetoothState newState) {
	if(mStatusChangedListener != null) {
	    mStatusChangedListener.onStatusChanged(oldState, newState);
	}
    }

    public void setCurrentBtDevice(BluetoothDevice mBtDevice) {
	this.mBtDevice = mBtDevice;
    }

    // Heartbeat timer
    public void setHeartbeatEnabled(boolean heartbeatEnabled) {
	this.mHeartbeatEnabled = heartbeatEnabled;
		
	if (!this.mHeartbeatEnabled) {
	    stopHeardBeat();
	}
    }

    public boolean isHeartbeatEnabled() {
	return mHeartbeatEnabled;
    }

    public void sendHeartBeat() {
	sendRequest(BluetoothAction.POST, "device/heartbeat", null, null, new ResultVoidHandler(0L) {}, true);
    }
	
    public void startHeardBeat() {
	if (!mHeartbeatEnabled) {
	    return;
	}
		
	if (mHBTimer != null) { // just to be sure
	    stopHeardBeat();
	}
		
	mHBTimer = new Timer("hbTimer");
	mHbTask = new HeartbeatTimerTask();
		
	mHBTimer.scheduleAtFixedRate(mHbTask, 0, HEARTBEAT_INTERVAL);
    }
	
    public void stopHeardBeat() {
	if (mHBTimer != null) {
	    mHBTimer.cancel();
	    mHbTask.cancel();
	    mHBTimer = null;
	    mHbTask = null;
	}
    }

    private class HeartbeatTimerTask extends TimerTask {
	@Override
	public void run() {
	    if (Looper.myLooper() == null) {
		Looper.prepare();
	    }
			
	    sendHeartBeat();
	}
    }
	
    public void showNotificationBt(boolean connected) {
	int icon = R.drawable.connected;
	CharSequence tickerText = "";
	CharSequence contentText = "";
	Context context = EkeyApplication.getApp().getApplicationContext();
	long when = System.currentTimeMillis();

	if (notMan == null)
	    notMan = (NotificationManager) context
		.getSystemService(Context.NOTIFICATION_SERVICE);

	PendingIntent contentIntent = PendingIntent.getActivity(context, 0, getIntent(context), PendingIntent.FLAG_UPDATE_CURRENT);
	Notification notification = null;
		
	if (connected) {
	    icon = R.drawable.connected;
	    tickerText = context.getString(R.string.notification_on_message);
	    contentText = context.getString(R.string.notification_on_text);
	    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);	
	    notification = notificationBuilder
		    .setContentIntent(contentIntent)
		    .setSmallIcon(icon)
		    .setTicker(tickerText)
		    .setWhen(when)
		    .setAutoCancel(true)
		    .setContentText(contentText).build();

	} else {
	    icon = R.drawable.disconnected;
	    tickerText = context.getString(R.string.notification_off_message);
	    contentText = context.getString(R.string.notification_off_text);
	    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
	    notification = notificationBuilder.setContentIntent(contentIntent)
		    .setSmallIcon(icon)
		    .setTicker(tickerText)
		    .setWhen(when).setAutoCancel(true)
		    .setContentText(contentText).build();
	}

	notMan.notify(0, notification);
			
    }
	
    private Intent getIntent(Context context) {
	// Set correct intent in relation to AppCodeEnabled
	Intent intent = null;
	if (BundleSettings.getAppCodeEnabled()) {
	    intent = new Intent(context, MainTabActivity_.class);
	} else {
	    intent = getLastActivity(context);
			
	    if (intent == null) {
		intent = new Intent(context, MainTabActivity_.class);
	    }
	}
	    
	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	
	return intent;	
    }
	
    private Intent getLastActivity(Context context) {
	Context appContext = EkeyApplication.getApp().getApplicationContext();
	SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);
	String lastActivityName = sharedPrefs.getString("last_activity", "");
	
	
	if(MainTabActivity.class.getSimpleName().equals(lastActivityName)) {
	    return new Intent(context, MainTabActivity_.class);
	} else if(RegistrationActivity.class.getSimpleName().equals(lastActivityName)) {
	    return new Intent(context, RegistrationActivity_.class);
	} else if(SecCodeActivity.class.getSimpleName().equals(lastActivityName)) {
	    return new Intent(context, SecCodeActivity_.class);
	} else if(HomeViewPagerActivity.class.getSimpleName().equals(lastActivityName)) {
	    return new Intent(context, HomeViewPagerActivity_.class);
	} else if(RelayDetailActivity.class.getSimpleName().equals(lastActivityName)) {
	    return new Intent(context, RelayDetailActivity_.class);
	} else if(UserDetailsActivity.class.getSimpleName().equals(lastActivityName)) {
	    return new Intent(context, UserDetailsActivity_.class);
	} else {			
	    return null;
	}			
    }
}
