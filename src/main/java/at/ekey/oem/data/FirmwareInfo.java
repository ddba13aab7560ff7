package at.ekey.oem.data;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The firmware web service's answer to a firmware check: whether a newer firmware exists for a
 * serial number, and which.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FirmwareInfo {
	@JsonProperty(value = "Serial")
	String							serial;

	@JsonProperty(value = "Version")
	String							version;

	@JsonProperty(value = "Result")
	int								result;

	@JsonProperty(value = "Update")
	int								update;

	@JsonProperty(value = "ChangeLog")
	String							changeLog;

	// Getters ##########################################

	public String getSerial() {
		return serial;
	}

	public String getVersion() {
		return version;
	}

	public int getResult() {
		return result;
	}

	public int getUpdate() {
		return update;
	}

	public String getChangeLog() {
		return changeLog;
	}
}
