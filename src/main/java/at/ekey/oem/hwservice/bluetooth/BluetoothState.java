package at.ekey.oem.hwservice.bluetooth;

/**
 * State of the Bluetooth link to the device, as the BluetoothManager tracks it.
 */
public enum BluetoothState {
	Disconnected,
	Searching,
	Connecting,
	Connected
}
