package at.ekey.oem.hwservice.bluetooth;

/**
 * Told by the BluetoothManager when the link changes state and when a request goes out or its
 * answer comes back.
 */
public interface OnBtStatusChangedListener {
	public void onStatusChanged(BluetoothState prevState, BluetoothState currentState);

	public void onSendRequest();

	public void onReceiveAnswer();
}
