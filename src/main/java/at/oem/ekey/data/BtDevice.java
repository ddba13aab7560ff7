/*
 * Describes a device as reported over Bluetooth: versions, serials, relay count, brightness, a
 * key, a company and a configuredHW string whose characters act as feature flags. It is stored
 * with ORMLite using serialNumber as primary key and filled from JSON through the @JsonSetter
 * methods. Most getters are @JsonIgnore, so serialized output is much narrower than what is read.
 * Each capability query reads one character of configuredHW at a fixed index from
 * ConfiguredHwFlagPositions and compares it with ConfiguredHwFlags.ENABLED.
 */
package at.oem.ekey.data;

import at.oem.ekey.data.enums.BrightnessEnum;
import at.oem.ekey.data.enums.CompanyEnum;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonSetter;

@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable
public class BtDevice extends EkeyBtEntity{
	private int BluetoothOn;
	@DatabaseField(canBeNull = true)
	private String swVersion;
	@DatabaseField(canBeNull = true)
	private int numberOfRelays;
	/**
	 * Primary key of the table, assigned by the caller rather than generated, so each serial
	 * number maps to one row.
	 */
	@DatabaseField(id = true)
	private String serialNumber;
	@DatabaseField(canBeNull = true)
	private String deviceSwVersion;
	@DatabaseField(canBeNull = true)
	private String deviceSerialNumber;
	@DatabaseField(canBeNull = true)
	private boolean hasAdminFinger;
	@DatabaseField(canBeNull = true) 
	private BrightnessEnum brightness;
	@DatabaseField(canBeNull = true)
	private long key;
	@DatabaseField(canBeNull = true)
	private String configuredHW;
	@DatabaseField(canBeNull = true)
	private CompanyEnum company;

	@DatabaseField(canBeNull = true)
	private String extFSSwVersion;

	@DatabaseField(canBeNull = true)
	private String extFSSerialNumber;

	// Each character of configuredHW is a flag: '1' enabled, '0' disabled
	private static final class ConfiguredHwFlags{
		public static final int ENABLED = 0x31;
		public static final int DISABLED = 0x30;
	}

	/**
	 * Index into configuredHW for each flag. A flag method calls charAt at its index, so
	 * configuredHW must reach the index being read or charAt throws
	 * StringIndexOutOfBoundsException. Example: "101100000001" enables LED dimming, double relay,
	 * RFID and micro plus, and disables every other flag.
	 */
	private static final class ConfiguredHwFlagPositions{
		public static final int LED_DIMM = 0;
		public static final int RELAY_MODIFYABLE = 1;
		public static final int DOUBLE_RELAY_AVAILABILITY = 2;
		public static final int RFID_AVAILABILITY = 3;

		public static final int BLUETOOTH_INVISIBILITY_FW_SUPPORT = 4;
		public static final int COUPLE_CODE_USER_MODE_FW_SUPPORT = 5;
		public static final int USER_MODE_RECOGNIZED = 6;
		public static final int USER_CODE_DEFINED = 7;
		public static final int FINGER_RECORDED = 8;
		public static final int BLUETOOTH_NOT_ALWAYS_ACTIVE = 9;
		public static final int HAS_DIGITAL_INPUT = 10;
		public static final int IS_SE_MICRO_PLUS = 11;

	};



	public BtDevice(){

	}

	/**
	 * Leaves extFSSwVersion and extFSSerialNumber null, so their getters return null for devices
	 * built this way.
	 */
	public BtDevice (String swVersion, int numberOfRelays, String serialNumber, String deviceSwVersion, String deviceSerialNumber, boolean hasAdminFinger, BrightnessEnum brightness, long key, String configuredHW, CompanyEnum company){
		this.swVersion = swVersion;
		this.numberOfRelays = numberOfRelays;
		this.serialNumber = serialNumber;
		this.deviceSwVersion = deviceSwVersion;
		this.deviceSerialNumber = deviceSerialNumber;
		this.hasAdminFinger = hasAdminFinger;
		this.brightness = brightness;
		this.key = key;
		this.configuredHW = configuredHW;
		this.company = company;
	}

	/**
	 * Same as the ten-argument constructor, plus the two ext FS fields.
	 */
	public BtDevice (String swVersion, int numberOfRelays, String serialNumber, String deviceSwVersion, String deviceSerialNumber, boolean hasAdminFinger, BrightnessEnum brightness, long key, String configuredHW, CompanyEnum company, String extFSSwVersion,String extFSSerialNumber){
		this.swVersion = swVersion;
		this.numberOfRelays = numberOfRelays;
		this.serialNumber = serialNumber;
		this.deviceSwVersion = deviceSwVersion;
		this.deviceSerialNumber = deviceSerialNumber;
		this.hasAdminFinger = hasAdminFinger;
		this.brightness = brightness;
		this.key = key;
		this.configuredHW = configuredHW;
		this.company = company;
		this.extFSSwVersion = extFSSwVersion;
		this.extFSSerialNumber = extFSSerialNumber;
	}


	@JsonSetter
	public void setBluetoothOn(int bluetoothOn){
		this.BluetoothOn = bluetoothOn;
	}
	/**
	 * One of the few properties written to JSON, under the capitalized name that matches the
	 * field.
	 */
	@JsonProperty("BluetoothOn")
	public int getBluetoothOn(){
		return this.BluetoothOn;
	}
	@JsonSetter
	public void setSwVersion(String swVersion){
		this.swVersion = swVersion;
	}
	@JsonIgnore
	public String getSwVersion(){
		return this.swVersion;
	}

	@JsonSetter
	public void setNumberOfRelays(int numberOfRelays){
		this.numberOfRelays = numberOfRelays;
	}
	@JsonIgnore
	public int getNumberOfRelays(){
		return this.numberOfRelays;
	}

	@JsonSetter
	public void setSerialNumber(String serialNumber){
		this.serialNumber = serialNumber;
	}
	@JsonIgnore
	public String getSerialNumber(){
		return this.serialNumber;
	}

	@JsonSetter
	public void setDeviceSwVersion(String deviceSwVersion){
		this.deviceSwVersion = deviceSwVersion;
	}
	@JsonIgnore
	public String getDeviceSwVersion(){
		return this.deviceSwVersion;
	}

	@JsonSetter
	public void setDeviceSerialNumber(String deviceSerialNumber){
		this.deviceSerialNumber = deviceSerialNumber;
	}
	@JsonIgnore
	public String getDeviceSerialNumber(){
		return this.deviceSerialNumber;
	}



	@JsonSetter
	public void setExtFSSwVersion(String extFSSwVersion){
		this.extFSSwVersion = extFSSwVersion;
	}
	@JsonIgnore
	public String getExtFSSwVersion(){
		return this.extFSSwVersion;
	}

	@JsonSetter
	public void setExtFSSerialNumber(String extFSSerialNumber){
		this.extFSSerialNumber = extFSSerialNumber;
	}
	@JsonIgnore
	public String getExtFSSerialNumber(){
		return this.extFSSerialNumber;
	}





	@JsonIgnore
	public boolean isHasAdminFinger(){
		return this.hasAdminFinger;
	}
	@JsonSetter
	public void setHasAdminFinger(boolean hasAdminFinger){
		this.hasAdminFinger = hasAdminFinger;
	}

	@JsonIgnore
	public BrightnessEnum getBrightness(){
		return this.brightness;
	}

	/**
	 * Brightness is written to JSON as the enum's ordinal; this throws NullPointerException when
	 * brightness is unset.
	 */
	@JsonProperty("brightness")
	public int getBrightnessInt(){
		return this.brightness.ordinal();
	}

	public void setBrightnessInt(int brightness){
		// An index outside BrightnessEnum's range throws ArrayIndexOutOfBoundsException.
		this.brightness = BrightnessEnum.values()[brightness];
	}
	@JsonSetter
	public void setBrightness(BrightnessEnum brightness){
		this.brightness = brightness;
	}

	@JsonIgnore
	public long getKey(){
		return this.key;
	}
	@JsonSetter
	public void setKey(long key){
		this.key = key;
	}

	@JsonIgnore
	public String getConfiguredHW(){
		return this.configuredHW;
	}
	@JsonSetter
	public void setConfiguredHW(String configuredHW){
		this.configuredHW = configuredHW;
	}

	@JsonIgnore
	public CompanyEnum getCompany(){
		return this.company;
	}
	@JsonSetter
	public void setCompany(int company){
		this.company = CompanyEnum.byValue(company);
	}
	@JsonIgnore
	public void setCompany(CompanyEnum company){
		this.company = company;
	}


	public boolean hasDoubleRelay(){
		// Each flag method returns false when configuredHW is null, so an unconfigured device
		// reports no features.
		if (this.configuredHW != null){
			return this.configuredHW.charAt(ConfiguredHwFlagPositions.DOUBLE_RELAY_AVAILABILITY) == ConfiguredHwFlags.ENABLED;
		}else {
			return false;
		}
	}
	public boolean hasRFID(){
		if (this.configuredHW != null){
			return this.configuredHW.charAt(ConfiguredHwFlagPositions.RFID_AVAILABILITY) == ConfiguredHwFlags.ENABLED;
		}else {
			return false;
		}
	}
	@JsonIgnore
	public boolean canLedBeDimmedSupportedByFW(){
		if (this.configuredHW != null){
			return this.configuredHW.charAt(ConfiguredHwFlagPositions.LED_DIMM) == ConfiguredHwFlags.ENABLED;
		}else {
			return false;
		}
	}
	@JsonIgnore
	public boolean isBtInvisibilitySupportedByFW(){
		if (this.configuredHW != null){
			return this.configuredHW.charAt(ConfiguredHwFlagPositions.BLUETOOTH_INVISIBILITY_FW_SUPPORT) == ConfiguredHwFlags.ENABLED;
		}else{
			return false;
		}
	}
	@JsonIgnore
	public boolean isCoupleCodeUserModeSupportedByFW(){
		if (this.configuredHW != null){
			return this.configuredHW.charAt(ConfiguredHwFlagPositions.COUPLE_CODE_USER_MODE_FW_SUPPORT) == ConfiguredHwFlags.ENABLED;
		}else{
			return false;
		}
	}
	@JsonIgnore
	public boolean isUserMode(){
		if (this.configuredHW != null){
			return this.configuredHW.charAt(ConfiguredHwFlagPositions.USER_MODE_RECOGNIZED) == ConfiguredHwFlags.ENABLED;
		}else{
			return false;
		}
	}

	@JsonIgnore
	public boolean isAdminMode(){
		// Because isUserMode is false for a null configuredHW, a device with no hardware string
		// counts as admin mode.
		return !this.isUserMode();
	}

	@JsonIgnore
	public boolean isUserCoupleCodeDefined(){
		if (this.configuredHW != null){
			return this.configuredHW.charAt(ConfiguredHwFlagPositions.USER_CODE_DEFINED) == ConfiguredHwFlags.ENABLED;
		}else{
			return false;
		}
	}

	@JsonIgnore
	public boolean isBtNotAlwaysActive(){
		if (this.configuredHW != null){
			return this.configuredHW.charAt(ConfiguredHwFlagPositions.BLUETOOTH_NOT_ALWAYS_ACTIVE) == ConfiguredHwFlags.ENABLED;
		}else{
			return false;
		}
	}

	@JsonIgnore
	public boolean isBtEnabled(){
		if (this.configuredHW != null){
			return this.configuredHW.charAt(ConfiguredHwFlagPositions.FINGER_RECORDED) == ConfiguredHwFlags.ENABLED;
		}else{
			return false;
		}
	}

	public boolean isMicroPlus(){
		if (this.configuredHW != null){
			return this.configuredHW.charAt(ConfiguredHwFlagPositions.IS_SE_MICRO_PLUS) == ConfiguredHwFlags.ENABLED;
		}else{
			return false;
		}

	}

	public boolean isRelayModifyEnabled(){
		if(this.configuredHW != null){
			return this.configuredHW.charAt(ConfiguredHwFlagPositions.RELAY_MODIFYABLE) == ConfiguredHwFlags.ENABLED;
		}else {
			return false;
		}
	}



	@Override
	public String toString(){
		// Omits BluetoothOn and configuredHW.
		return "Device [swVersion=" + this.swVersion + ", numberOfRelays=" + this.numberOfRelays + ", serialNumber=" + this.serialNumber + ", deviceSwVersion=" + this.deviceSwVersion + ", deviceSerialNumber=" + this.deviceSerialNumber + ", hasAdminFinger=" + this.hasAdminFinger + ", brightness=" + this.brightness + ", key=" + this.key + ", company=" + this.company + ", extFSSwVersion" + this.extFSSwVersion + ", extFSSerialNumber" + this.extFSSerialNumber + "]";

	}
}
