package at.ekey.oem.hwservice.bluetooth;

/**
 * One query parameter of a Bluetooth request, written as key=value.
 */
public class BluetoothParam {
	private String key;
	private String value;

	public BluetoothParam(String key, String value) {
		this.key = key;
		this.value = value;
	}

	@Override
	public String toString() {
		return key + "=" + value;
	}
}
