/*
 * Declares eight firmware entries: change log, serial number, version and type, each for SE and
 * FS.
 */
package at.ekey.oem.data;

public interface FirmwareSettings {
	
	String changeLogSE();
	
	String serialNumberSE();
	
	String versionNumberSE();
	
	int typeSE();
	
	String changeLogFS();
	
	String serialNumberFS();
	
	String versionNumberFS();
	
	int typeFS();
}
