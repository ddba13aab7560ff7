/*
 * Request verbs; the name of each one begins a serialized Bluetooth request string.
 */
package at.oem.ekey.hwservice.bluetooth;

public enum BluetoothAction {
	GET,
	PUT,
	POST,
	DELETE
}
