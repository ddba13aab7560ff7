/*
 * Declares the two firmware lookups, each keyed by a serial and version string.
 */
package at.ekey.oem.webservice;

import at.ekey.oem.data.FirmwareInfo;
import at.ekey.oem.data.FirmwareUpdate;

public interface WebServiceInterface {

	FirmwareUpdate getFirmwareUpdate(String serial, String version);

	FirmwareInfo getFirmwareInfo(String serial, String version);
}
