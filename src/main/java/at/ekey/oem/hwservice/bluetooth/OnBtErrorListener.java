package at.ekey.oem.hwservice.bluetooth;

/**
 * Told by the BluetoothManager when the Bluetooth link fails.
 */
public interface OnBtErrorListener {
	public void onBlueoothError(Exception e);
}
