/*
 * Keeps one Bluetooth link to the device whose name is the stored serial number and whose MAC is
 * stored in settings. It finds that device among the bonded devices or by discovery, tracks a
 * connection state, and sends text requests through a BluetoothMessageService. A request is
 * written as "ACTION/path?params", followed by an optional JSON entity and char 4. Each reply must
 * hold that char and start with a numeric status code before the caller's ResultHandler parses it.
 * Requests made while not connected wait in a queue: onConnected sends them, and onConnectionLost
 * fails them. State changes go to one status listener and to a status-bar notification, and a
 * timer can send heartbeats every 10 seconds.
 */
package at.oem.ekey.hwservice.bluetooth;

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

import at.oem.ekey.R;
import at.oem.ekey.application.EkeyApplication;
import at.oem.ekey.application.Foreground;
import at.oem.ekey.data.BundleSettings;
import at.oem.ekey.data.EkeyBtEntity;
import at.oem.ekey.data.enums.HWExceptionEnum;
import at.oem.ekey.gui.screens.HomeViewPagerActivity;
import at.oem.ekey.gui.screens.HomeViewPagerActivity_;
import at.oem.ekey.gui.screens.MainTabActivity;
import at.oem.ekey.gui.screens.MainTabActivity_;
import at.oem.ekey.gui.screens.RegistrationActivity;
import at.oem.ekey.gui.screens.RegistrationActivity_;
import at.oem.ekey.gui.screens.RelayDetailActivity;
import at.oem.ekey.gui.screens.RelayDetailActivity_;
import at.oem.ekey.gui.screens.SecCodeActivity;
import at.oem.ekey.gui.screens.SecCodeActivity_;
import at.oem.ekey.gui.screens.UserDetailsActivity;
import at.oem.ekey.gui.screens.UserDetailsActivity_;
import at.oem.ekey.hwservice.handler.HWException;
import at.oem.ekey.hwservice.handler.ResultHandler;
import at.oem.ekey.hwservice.handler.ResultVoidHandler;

import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.UiThread;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

@EBean
public class BluetoothManager {
	private static final String TAG = "BluetoothManager";
	/**
	 * Shared instance, created on the first call to getInstance.
	 */
	private static BluetoothManager instance;
	private String mCurrentDeviceName = "";
	private String mCurrentDeviceMac = "";
	private BluetoothMessageService mBtService;
	private BluetoothAdapter mBtAdapter;
	private BluetoothState mState = BluetoothState.Disconnected;
	private BluetoothDevice mBtDevice;
	NotificationManager notMan;
	OnBtStatusChangedListener mStatusChangedListener = null;
	OnBtErrorListener mBtErrorListener = null;
	private static final int HEARTBEAT_INTERVAL = 10000; //ms
	private boolean mHeartbeatEnabled = true;
	private Timer mHBTimer;
	private HeartbeatTimerTask mHbTask;

	/**
	 * Reacts to discovery results, the end of discovery and adapter power changes. It is
	 * registered by the constructor and unregistered in finalize.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				try {
					// Get the BluetoothDevice object from the Intent
					BluetoothDevice device = intent
							.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

					Log.i(TAG, "fubar device found " + device.getName());
					// A device is matched by its name, not its MAC. On a match, the device's MAC
					// is saved to settings before the connection starts.
					if (device.getName().equals(mCurrentDeviceName)) {
						Log.i(TAG, "fubar connecting to " + device.getName());
						onConnecting();
						BundleSettings.setDeviceMac(device.getAddress());
						mBtService.connect(device);
					}

				} catch (Exception e) {
				}
			}

			// When discovery is finished
			else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				// If discovery ends while the state is still Searching, the device was never
				// found, so the manager goes to Disconnected and fails any queued requests.
				if (mState == BluetoothState.Searching) {
					onConnectionLost();
				}
				Log.i(TAG, "fubar discovery finished");
			}

			else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// Integer.MIN_VALUE is the default when the extra is missing. It matches no case,
				// so nothing happens.
				int state = intent
						.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);

				switch (state) {
				case BluetoothAdapter.STATE_ON:
					// When the adapter turns on, the manager reconnects, but only if the app is in
					// the foreground and a MAC is already known.
					if (Foreground.get().isForeground()
							&& !getCurrentDeviceMac().equals("")) {
						connect(mCurrentDeviceMac, false, false);
					}
					break;

				case BluetoothAdapter.STATE_TURNING_ON:
				case BluetoothAdapter.STATE_TURNING_OFF:

				case BluetoothAdapter.STATE_OFF:

					break;
				}
			}
		}
	};

	/**
	 * Creates the instance lazily through the generated BluetoothManager_, using the application
	 * context.
	 */
	public static BluetoothManager getInstance() {

		if (instance == null) {

			instance = BluetoothManager_.getInstance_(EkeyApplication.getApp()
					.getApplicationContext());
		}
		return instance;
	}

	public BluetoothManager() {
		// Loads the device name and MAC from BundleSettings and listens for the three adapter and
		// discovery actions on the application context.
		mBtService = new BluetoothMessageService(instance);
		mCurrentDeviceName = BundleSettings.getSerialnumber();
		mCurrentDeviceMac = BundleSettings.getDeviceMac();
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();

		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		EkeyApplication.getApp().registerReceiver(mReceiver, filter);
	}

	protected void finalize() throws Throwable {
		super.finalize();

		mBtService.disconnect();
		stopHeardBeat();

		EkeyApplication.getApp().unregisterReceiver(mReceiver);

	};

	public BluetoothState getBtState() {
		return mState;
	}

	public String getCurrentDeviceName() {
		return mCurrentDeviceName;
	}

	public String getCurrentDeviceMac() {
		return mCurrentDeviceMac;
	}
	

	public void setmCurrentDeviceName(String mCurrentDeviceName) {
		this.mCurrentDeviceName = mCurrentDeviceName;
	}

	public void setCurrentDeviceMac(String mCurrentDeviceMac) {
		this.mCurrentDeviceMac = mCurrentDeviceMac;
	}

	/**
	 * The retry flag goes to the service in both branches. On a new connection, a bonded device
	 * with the same MAC is connected to directly, with no Searching state. Otherwise the manager
	 * connects by MAC and also starts discovery, so the receiver can connect as well once it finds
	 * a matching name. The condition reads as forceNew || (not Connected && not Connecting).
	 */
	private void connect(String deviceMac, boolean retry, boolean forceNew) {

		mBtService.setRetry(retry);
		Log.i(TAG, "fubar try connect");
		// A live or pending connection is kept unless forceNew asks for a new one.
		if (forceNew || mState != BluetoothState.Connected
				&& mState != BluetoothState.Connecting) {
			mBtService = new BluetoothMessageService(instance);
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

			mBtAdapter.cancelDiscovery();
			mBtService.connect(mBtAdapter.getRemoteDevice(deviceMac));
			onSearching();
			mBtAdapter.startDiscovery();
			Log.i(TAG, "fubar start discovery");

		} else {
			// Here the existing service is kept and asked to connect to the current MAC again.
			mBtService.connect(mBtAdapter.getRemoteDevice(mCurrentDeviceMac));
		}

	}
	
	// stored requests for a delayed send, oldest first
	private final Queue<BluetoothRequest> mStoredRequests = new ConcurrentLinkedQueue<BluetoothRequest>();
	/**
	 * Sends at once when connected; when disconnected or searching, stores the request and
	 * connects, and onConnected sends it later. While connecting, the request waits for that
	 * connection; with no device MAC it fails with NoConnection.
	 */
	public <T> void sendRequest(final BluetoothRequest<T> request) {
		// get handler from request
		final ResultHandler<T> handler = request.getHandler();
		
		// get device mac
		String deviceMac = mCurrentDeviceMac;

		// With no MAC known, the request fails at once with NoConnection and is not queued.
		if (!deviceMac.equals("")) {
			if (mState == BluetoothState.Connected) {

				String postRequestString = serializeMessage(request.getAction(),
						request.getPath(), request.getParams(),
						request.getEntity(), request.isSendAppCode());

				onSendRequest();
				
				// send request via bluetooth
				
				long timeout;
				// A request with no handler uses the default timeout.
				if (handler != null) {
					timeout = handler.getTimeout();
				}else
				{
					timeout = ResultHandler.getDefaultTimeout();
				}

				sendMsg(postRequestString,
						new ResultHandler<String>(timeout) {
							@Override
							protected void onResult(String result) {
								onReceivedAnswer();
								if (handler == null)
									return;
								
								{
									String resultTmp = result;
									// The reply must contain char 4, which ends every serialized
									// request as well. Only the text before that char is checked
									// for a status code.
									if (!resultTmp.contains("\04")) {
										handler.onServiceError(new Exception(
												"EOT missing"));
										return;
									} else {
										int index = resultTmp.indexOf(4);
										String resJson = resultTmp.substring(0,
												index);
										int statusCode = getStatusCode(resJson);
										if (statusCode != HWExceptionEnum.Ok
												.getStatusCode()) {
											HWExceptionEnum hwState = HWExceptionEnum
													.getEnumByValue(statusCode);
											handler.onServiceError(new HWException(
													hwState));
											// For LastAccessDeleted, the handler gets
											// onServiceError and then processing goes on, so the
											// same handler may also receive a parsed result.
											if (statusCode != HWExceptionEnum.LastAccessDeleted.getStatusCode())
												return;
										}
									}
								}
								
								if (!(handler instanceof ResultVoidHandler))
								{
									T resultEntity = null;

									try {
										// tryParse receives the full reply, including the status
										// text and char 4, not just the part before it.
										resultEntity = handler.tryParse(result);
									} catch (Exception e) {
										Log.e(this.getClass().getName(),
												"Error parsing entity", e);
									}

									// A failed or null parse is reported as DeserializationFailed.
									if (resultEntity != null)
										handler.onServiceResult(resultEntity);
									else {
										handler.onServiceError(new HWException(
												HWExceptionEnum.DeserializationFailed));
									}
								}else
								{
									handler.onServiceResult(null);
								}

							}

							@Override
							protected void onError(Exception e) {
								// onReceivedAnswer runs on both success and error, so each
								// onSendRequest notification is followed by a matching answer
								// notification.
								onReceivedAnswer();
								if (handler != null) {
									handler.onServiceError(e);
								}
							}
						});

			} else {

				mStoredRequests.add(request);
				if (mState == BluetoothState.Disconnected
						|| mState == BluetoothState.Searching) {
					// forceNew is true here, so a new service and search start even while a search
					// is already running. In Connecting, the request just waits in the queue.
					connect(mCurrentDeviceMac, false, true);
				}
			}
		} else if (handler != null) {
			handler.onServiceError(new HWException(HWExceptionEnum.NoConnection));
		}
	}

	public <T> void sendRequest(BluetoothAction action, String serviceName,
			List<BluetoothParam> params, EkeyBtEntity entity,
			ResultHandler<T> handler,  boolean sendAppCode) {
		sendRequest(new BluetoothRequest<T>(action, serviceName, params,
				entity, handler, sendAppCode));
	}

	private void sendMsg(String msg, ResultHandler<String> handler) {
		mBtService.send(msg, handler);
	}

	/**
	 * Like the other state setters, this notifies the listener only on a real change, and it does
	 * so before the field is set.
	 */
	public void onSearching() {
		if (mState != BluetoothState.Searching) {
			updateStatusListener(mState, BluetoothState.Searching);
			mState = BluetoothState.Searching;
		}

	}

	public void onConnecting() {
		if (mState != BluetoothState.Connecting
				&& mState != BluetoothState.Connected) {
			updateStatusListener(mState, BluetoothState.Connecting);
			mState = BluetoothState.Connecting;
		}

	}

	@UiThread
	public void onConnected() {
		// mState becomes Connected before the queue is drained, so each stored request takes the
		// send path in sendRequest instead of being queued again.
		if (mState != BluetoothState.Connected) {

			updateStatusListener(mState, BluetoothState.Connected);
			mState = BluetoothState.Connected;
			showNotificationBt(true);
			// Each stored request leaves the queue as it is sent.
			BluetoothRequest stored;
			while ((stored = mStoredRequests.poll()) != null) {
				sendRequest(stored);
			}

		}

	}

	public void onConnectionLost() {
		if (mState != BluetoothState.Disconnected) {
			// The listener is told before the state is set, so it sees the previous state.
			updateStatusListener(mState, BluetoothState.Disconnected);
			mState = BluetoothState.Disconnected;
			mBtService.disconnect();
			showNotificationBt(false);
			// The stored requests fail with NoConnection and are dropped, so no later
			// onConnected sends them.
			BluetoothRequest stored;
			while ((stored = mStoredRequests.poll()) != null) {
				if (stored.getHandler() != null) {
					stored.getHandler().onServiceError(
							new HWException(HWExceptionEnum.NoConnection));
				}
			}

		}

	}

	public void onSendRequest() {
		if (mStatusChangedListener != null) {
			mStatusChangedListener.onSendRequest();
		}
	}

	public void onReceivedAnswer() {
		if (mStatusChangedListener != null) {
			mStatusChangedListener.onReceiveAnswer();
		}
	}

	/**
	 * Calls BluetoothDevice.createBond through reflection and returns its boolean result. Any
	 * exception from the lookup or the call reaches the caller.
	 */
	public boolean createBond(BluetoothDevice btDevice) throws Exception {
		Class<?> class1 = Class.forName("android.bluetooth.BluetoothDevice");
		Method createBondMethod = class1.getMethod("createBond");
		Boolean returnValue = (Boolean) createBondMethod.invoke(btDevice);
		return returnValue.booleanValue();
	}

	public void showNotificationBt(boolean state) {
		Context ctx = EkeyApplication.getApp().getApplicationContext();

		if (notMan == null) {
			notMan = (NotificationManager) ctx
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}

		// FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent and refreshes its
		// intent each time.
		PendingIntent pend = PendingIntent.getActivity(ctx, 0,
				getIntent(ctx), PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notify;
		if (state) {
			// set text
			notify = new Notification(R.drawable.connected,
					ctx.getString(R.string.notification_on_message),
					System.currentTimeMillis());
			notify.setLatestEventInfo(ctx, "Ekey Bluetooth",
					ctx.getString(R.string.notification_on_text), pend);
		} else {
			// set text
			notify = new Notification(R.drawable.disconnected,
					ctx.getString(R.string.notification_off_message),
					System.currentTimeMillis());
			notify.setLatestEventInfo(ctx, "Ekey Bluetooth",
					ctx.getString(R.string.notification_off_text), pend);
		}

		// The fixed id 0 makes the connected and disconnected notifications replace each other
		// instead of stacking.
		notMan.notify(0, notify);
	}

	/**
	 * Get the intent the notification opens, usually the last activity
	 */
	private Intent getIntent(Context ctx) {
		Intent intent  = null;
		if (BundleSettings.getAppCodeEnabled())
			intent = new Intent(ctx, MainTabActivity_.class);
		else {
			intent = getLastActivity(ctx);
			if (intent==null)
				intent = new Intent(ctx, MainTabActivity_.class);		
		}

		// NEW_TASK allows the start from the application context. CLEAR_TOP removes activities
		// above an existing instance of the target.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		return intent;
	}

	/**
	 * Maps the simple class name saved under "last_activity" to its generated underscore activity.
	 * An empty or unknown name returns null.
	 */
	private Intent getLastActivity(Context ctx) {

		final SharedPreferences lastActivityPref = PreferenceManager
				.getDefaultSharedPreferences(EkeyApplication.getApp()
						.getApplicationContext());
		String activity = lastActivityPref.getString("last_activity", "");

		if (MainTabActivity.class.getSimpleName().equals(activity)) {
			return new Intent(ctx, MainTabActivity_.class);
		}

		else if (RegistrationActivity.class.getSimpleName().equals(activity)) {
			return new Intent(ctx, RegistrationActivity_.class);

		}

		else if (SecCodeActivity.class.getSimpleName().equals(activity)) {
			return new Intent(ctx, SecCodeActivity_.class);

		}

		else if (HomeViewPagerActivity.class.getSimpleName().equals(activity)) {
			return new Intent(ctx, HomeViewPagerActivity_.class);
		}

		else if (RelayDetailActivity.class.getSimpleName().equals(activity)) {
			return new Intent(ctx, RelayDetailActivity_.class);

		}

		else if (UserDetailsActivity.class.getSimpleName().equals(activity)) {
			return new Intent(ctx, UserDetailsActivity_.class);

		}
		return null;

	}

	public void setOnBtStatusChangedListener(
			OnBtStatusChangedListener listener) {
		mStatusChangedListener = listener;
	}

	public void setOnBtErrorListener(OnBtErrorListener listener) {
		mBtErrorListener = listener;
	}

	public void onBluetoothError(Exception e) {
		if (mBtErrorListener != null) {
			mBtErrorListener.onBlueoothError(e);
		}

	}

	/**
	 * Example: GET with service "device/info", one param printing as "a=1", no entity and no app
	 * code gives "GET/device/info?a=1" followed by char 4. With sendAppCode, an AppCode param is
	 * added for every PUT, or when the stored code has exactly 6 characters. A non-null params
	 * list gets that entry appended directly.
	 */
	private String serializeMessage(BluetoothAction action, String serviceName,
			List<BluetoothParam> params, EkeyBtEntity entity,
			boolean sendAppCode) {
		String request = "" + action.toString() + "/" + serviceName;

		if (sendAppCode) {
			if (params == null) {
				params = new ArrayList<BluetoothParam>();
			}

			String appCode = BundleSettings.getSecureDeviceCode();
			// always PUT appCode for app code change
			if (action == BluetoothAction.PUT || (appCode != null && 6 == appCode.length() ) ) {
				params.add(new BluetoothParam("AppCode",
						appCode));
			}
		}

		if (params != null && params.size() > 0) {
			request += "?";

			for (int i = 0; i < params.size(); i++) {
				if (i != 0)
					request += "&";

				request += params.get(i).toString();
			}
		}

		if (entity != null) {
			request += entity.getJsonString();
		}

		request += ((char) 4);

		return request;
	}

	/**
	 * Reads the leading run of digits after trimming the text. Example: " 12abc" gives 12. Text
	 * with no leading digit makes parseInt fail, and the result is the Unkown status code.
	 */
	private int getStatusCode(String result) {
		char c;
		String value = "";
		int iValue = -1;

		try {
			result = result.trim();

			for (int i = 0; i < result.length(); i++) {
				c = result.charAt(i);

				if (Character.isDigit(c)) {
					value += c;
				} else {
					break;
				}
			}

			iValue = Integer.parseInt(value);
		} catch (Exception ex) {
			iValue = HWExceptionEnum.Unkown.getStatusCode();
		}

		return iValue;
	}

	/*notifies the status listener of a state change*/
	public void updateStatusListener(BluetoothState lastState,
			BluetoothState newState) {
		if (mStatusChangedListener != null) {
			mStatusChangedListener.onStatusChanged(lastState, newState);
		}
	}

	public void setCurrentBtDevice(BluetoothDevice btDevice) {
		mBtDevice = btDevice;

	}
	
	/**
	 * Disabling also stops a running timer. Enabling does not start one; startHeardBeat must still
	 * be called.
	 */
	public void setHeartbeatEnabled(boolean enabled)
	{
		mHeartbeatEnabled = enabled;
		if (!enabled)
			stopHeardBeat();
	}
	
	public boolean isHeartbeatEnabled()
	{
		return mHeartbeatEnabled;
	}
	
	/**
	 * Goes through sendRequest like any other request, so while disconnected it is queued and
	 * starts a connection. It passes 0 as the timeout of its handler.
	 */
	public void sendHeartBeat() {
		sendRequest(BluetoothAction.POST, "device/heartbeat", null, null,
				new ResultVoidHandler(0L) {
				}, true);
	}
	
	/**
	 * Any existing timer is stopped first, so only one heartbeat timer runs. The first beat is
	 * sent at once, and later beats follow every HEARTBEAT_INTERVAL.
	 */
	public void startHeardBeat()
	{
		if (!mHeartbeatEnabled) //sometimes heartbeats shall not be sent
			return;
		
		if (mHBTimer!=null)
			stopHeardBeat();
		
		mHBTimer = new Timer("hbTimer");
		mHbTask = new HeartbeatTimerTask();
		mHBTimer.scheduleAtFixedRate(mHbTask, 0, HEARTBEAT_INTERVAL);
		
	}
	
	public void stopHeardBeat()
	{
		
		if (mHBTimer!=null)
		{
			mHBTimer.cancel();
			mHbTask.cancel();
			mHBTimer = null;
			mHbTask = null;
		}
	}
	
	private class HeartbeatTimerTask extends TimerTask
	{
		@Override
		public void run() {
				// Looper.prepare may run only once per thread, so the timer thread gets its Looper
				// on the first run and keeps it afterward.
				if (Looper.myLooper() == null)
					Looper.prepare();
				sendHeartBeat();
		}
		
	}

}
