/*
 * Holds one unit's data: software versions and serial numbers, relay count, brightness, a key, the
 * company and a configuration flag string. ORMLite persists it with serialNumber as the primary
 * key. JSON fills it through the @JsonSetter methods, while most getters are kept out of JSON
 * output. The capability queries each read one character of configuredHW at a fixed index from
 * ConfiguredHwFlagPositions and compare it with ConfiguredHwFlags.ENABLED, so the string holds one
 * feature per position.
 */
package at.ekey.oem.data;

import at.ekey.oem.data.enums.BrightnessEnum;
import at.ekey.oem.data.enums.CompanyEnum;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonSetter;

@DatabaseTable
@JsonIgnoreProperties(ignoreUnknown=true)
public class BtDevice extends EkeyBtEntity{
	
	/**
	 * Not a database column, so this value exists only in memory and in JSON, under the
	 * capitalised key "BluetoothOn".
	 */
	private int BluetoothOn;
	
	@DatabaseField(canBeNull = true)
	private String swVersion;
	
	@DatabaseField(canBeNull = true)
	private int numberOfRelays;
	
	/**
	 * The primary key is supplied by the code rather than generated, so each serial number
	 * identifies one row.
	 */
	@DatabaseField(id=true)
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
	
	public BtDevice() {
		super();
	}
	
	/**
	 * Leaves extFSSwVersion and extFSSerialNumber null; the longer overload sets them as well.
	 */
	public BtDevice(String swVersion, int numberOfRelays, String serialNumber, 
				String deviceSwVersion, String deviceSerialNumber, 
				boolean hasAdminFinger, BrightnessEnum brightness, long key,
				String configuredHW,
				CompanyEnum company) {
		super();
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
	
	public BtDevice(String swVersion, int numberOfRelays, String serialNumber, 
				String deviceSwVersion, String deviceSerialNumber, 
				boolean hasAdminFinger, BrightnessEnum brightness, long key,
				String configuredHW,
				CompanyEnum company, String extFSSwVersion, String extFSSerialNumber) {
		super();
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


	@JsonProperty("BluetoothOn")
	public int getBluetoothOn()
	{
		return BluetoothOn;
	}
	
	@JsonSetter
	public void setBluetoothOn(int BluetoothOn)
	{
		this.BluetoothOn = BluetoothOn;
	}
	
	@JsonIgnore
	public String getSwVersion() {
		return swVersion;
	}
	
	@JsonSetter
	public void setSwVersion(String swVersion) {
		this.swVersion = swVersion;
	}
	
	@JsonIgnore
	public int getNumberOfRelays() {
		return numberOfRelays;
	}
	
	@JsonSetter
	public void setNumberOfRelays(int numberOfRelays) {
		this.numberOfRelays = numberOfRelays;
	}
	
	@JsonIgnore
	public String getSerialNumber() {
		return serialNumber;
	}
	
	@JsonSetter
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}
	
	@JsonIgnore
	public String getDeviceSwVersion() {
		return deviceSwVersion;
	}
	
	@JsonSetter
	public void setDeviceSwVersion(String deviceSwVersion) {
		this.deviceSwVersion = deviceSwVersion;
	}
	
	@JsonIgnore
	public String getDeviceSerialNumber() {
		return deviceSerialNumber;
	}
	
	@JsonSetter
	public void setDeviceSerialNumber(String deviceSerialNumber) {
		this.deviceSerialNumber = deviceSerialNumber;
	}
	
	
	@JsonSetter
	public void setExtFSSwVersion(String extFSSwVersion) {
		this.extFSSwVersion = extFSSwVersion;
	}
	
	@JsonIgnore
	public String getExtFSSwVersion() {
		return extFSSwVersion;
	}
	
	@JsonSetter
	public void setExtFSSerialNumber(String extFSSerialNumber) {
		this.extFSSerialNumber = extFSSerialNumber;
	}
	
	@JsonIgnore
	public String getExtFSSerialNumber() {
		return extFSSerialNumber;
	}
	
	@JsonIgnore
	public boolean isHasAdminFinger() {
		return hasAdminFinger;
	}
	
	@JsonSetter
	public void setHasAdminFinger(boolean hasAdminFinger) {
		this.hasAdminFinger = hasAdminFinger;
	}
	
	@JsonIgnore
	public BrightnessEnum getBrightness() {
		return brightness;
	}
	
	/**
	 * Brightness goes out as the enum ordinal; setBrightnessInt maps a number back through
	 * values(), so a number outside the constant range throws ArrayIndexOutOfBoundsException.
	 */
	@JsonProperty("brightness")
	public int getBrightnessInt(){
		return brightness.ordinal();
	}
	
	public void setBrightnessInt(final int brightness){
		this.brightness = BrightnessEnum.values()[brightness];
	}
	
	@JsonSetter
	public void setBrightness(BrightnessEnum brightness) {
		this.brightness = brightness;
	}
	
	@JsonIgnore
	public long getKey() {
		return key;
	}
	
	@JsonSetter
	public void setKey(long key) {
		this.key = key;
	}
	
	@JsonIgnore
	public String getConfiguredHW(){
		return configuredHW;
	}
	
	@JsonSetter
	public void setConfiguredHW(String configuredHW) {
		this.configuredHW = configuredHW;
	}
	
	@JsonIgnore
	public CompanyEnum getCompany(){
		return company;
	}
	
	@JsonSetter
	public void setCompany(int value){
		company = CompanyEnum.byValue(value);
	}
	
	@JsonIgnore
	public void setCompany(CompanyEnum company) {
		this.company = company;
	}
	
	
	
	/**
	 * A null configuredHW reports the feature as absent, and a string too short for the index
	 * throws StringIndexOutOfBoundsException. Example: if the character at index 2 equals ENABLED,
	 * this returns true.
	 */
	public boolean hasDoubleRelay(){
		return configuredHW != null && configuredHW.charAt(ConfiguredHwFlagPositions.DOUBLE_RELAY_AVAILABILITY) == ConfiguredHwFlags.ENABLED;
	}
	
	public boolean hasRFID(){
		return configuredHW != null && configuredHW.charAt(ConfiguredHwFlagPositions.RFID_AVAILABILITY) == ConfiguredHwFlags.ENABLED;
	}
	
	@JsonIgnore
	public boolean canLedBeDimmedSupportedByFW(){
		// Each firmware capability check below follows the same pattern: it tests exactly one
		// position and returns false for a null string.
		return configuredHW != null && configuredHW.charAt(ConfiguredHwFlagPositions.LED_DIMM) == ConfiguredHwFlags.ENABLED;
	}
	
	@JsonIgnore
	public boolean isBtInvisibilitySupportedByFW(){
		return configuredHW != null && configuredHW.charAt(ConfiguredHwFlagPositions.BLUETOOTH_INVISIBILITY_FW_SUPPORT) == ConfiguredHwFlags.ENABLED;
	}
	
	@JsonIgnore
	public boolean isCoupleCodeUserModeSupportedByFW(){
		return configuredHW != null && configuredHW.charAt(ConfiguredHwFlagPositions.COUPLE_CODE_USER_MODE_FW_SUPPORT) == ConfiguredHwFlags.ENABLED;
	}
	
	@JsonIgnore
	public boolean isUserMode(){
		return configuredHW != null && configuredHW.charAt(ConfiguredHwFlagPositions.USER_MODE_RECOGNIZED) == ConfiguredHwFlags.ENABLED;
	}
	
	@JsonIgnore
	public boolean isAdminMode(){
		// Defined only as the negation of isUserMode, so a null or non-ENABLED configuredHW counts
		// as admin mode.
		return !isUserMode();
	}
	
	@JsonIgnore
	public boolean isUserCoupleCodeDefined(){
		return configuredHW != null && configuredHW.charAt(ConfiguredHwFlagPositions.USER_CODE_DEFINED) == ConfiguredHwFlags.ENABLED;
	}
	
	@JsonIgnore
	public boolean isBtNotAlwaysActive(){
		return configuredHW != null && configuredHW.charAt(ConfiguredHwFlagPositions.BLUETOOTH_NOT_ALWAYS_ACTIVE) == ConfiguredHwFlags.ENABLED;
	}
	
	@JsonIgnore
	public boolean isBtEnabled(){
		return configuredHW != null && configuredHW.charAt(ConfiguredHwFlagPositions.FINGER_RECORDED) == ConfiguredHwFlags.ENABLED;
	}
	
	public boolean isMicroPlus(){
		return configuredHW != null && configuredHW.charAt(ConfiguredHwFlagPositions.IS_SE_MICRO_PLUS) == ConfiguredHwFlags.ENABLED;
	}
	
	public boolean isRelayModifyEnabled(){
		return configuredHW != null && configuredHW.charAt(ConfiguredHwFlagPositions.RELAY_MODIFYABLE) == ConfiguredHwFlags.ENABLED;
	}
	
	@Override
	public String toString() {
		// Leaves out configuredHW and BluetoothOn.
		return "Device [swVersion=" + swVersion + ", numberOfRelays="
				+ numberOfRelays + ", serialNumber=" + serialNumber
				+ ", deviceSwVersion=" + deviceSwVersion
				+ ", deviceSerialNumber=" + deviceSerialNumber
				+ ", hasAdminFinger=" + hasAdminFinger + ", brightness="
				+ brightness + ", key=" + key + ", company="
				+ company + ", extFSSwVersion" + extFSSwVersion + ", extFSSerialNumber" + extFSSerialNumber + "]";
	}


	/**
	 * Character values a flag position is compared against; a check returns true only for ENABLED,
	 * so any other character reads as off.
	 */
	private static final class ConfiguredHwFlags{
		public static final int DISABLED = 0x30;
		public static final int ENABLED = 0x31;
	}
	
	/**
	 * Zero-based indices into configuredHW, one flag per character; the highest, 11, means
	 * isMicroPlus needs a string of at least 12 characters.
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
	}

}
