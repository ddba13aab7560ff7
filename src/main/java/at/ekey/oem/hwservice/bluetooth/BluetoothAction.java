/*
 * Four action kinds named after the HTTP request methods.
 */
package at.ekey.oem.hwservice.bluetooth;

public enum BluetoothAction {
    GET, PUT, POST, DELETE

}
