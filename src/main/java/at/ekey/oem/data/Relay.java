/*
 * Describes one relay of a device, stored as an ORMLite table keyed by id, exchanged as JSON and
 * passed between Android components as a Parcelable. The switch time is kept as a double but
 * travels in JSON as an int counting half units, converted by getSwitchTimeInc and
 * setSwitchTimeInc. The relay type is left out of JSON and set from a numeric id by
 * setRelayTypeById, while parcels carry it by enum ordinal.
 */
package at.ekey.oem.data;

import android.os.Parcel;
import android.os.Parcelable;

import at.ekey.oem.R;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@DatabaseTable
@JsonIgnoreProperties(ignoreUnknown = true)
public class Relay extends EkeyBtEntity implements Parcelable {

	/**
	 * The ids are separate from the ordinals: Double has id 15 but ordinal 5, and parcels use the
	 * ordinal.
	 */
	public enum RelayType {

		Door(0),

		Garage(1),

		Alarm(2),

		Undefined(3),

		Adminberechtigung(4),

		Double(15);

		int	id;

		private RelayType(int id) {
			this.id = id;
		}

		public int getRelayTypeId() {
			return id;
		}

	}

	@DatabaseField(id = true)
	private int			id;

	@DatabaseField
	private String		name					= "";

	@DatabaseField
	private boolean		switchedOffAfterBoot	= false;

	@DatabaseField
	private boolean		used					= false;

	@DatabaseField
	private double		switchTime				= 0;

	/**
	 * Not part of the JSON form; it is set through setRelayType or setRelayTypeById.
	 */
	@DatabaseField
	@JsonIgnore
	private RelayType	relayType				= RelayType.Undefined;

	public Relay() {
	}

	public Relay(int id, String name, boolean switchedOffAfterBoot, boolean used, double switchTime, RelayType relayType) {
		this.id = id;
		this.switchedOffAfterBoot = switchedOffAfterBoot;
		this.used = used;
		this.switchTime = switchTime;
		this.name = name;
		this.relayType = relayType;
	}

	// Getters and Setters ##########################################

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	@JsonIgnore
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isSwitchedOffAfterBoot() {
		return switchedOffAfterBoot;
	}

	public void setSwitchedOffAfterBoot(boolean switchedOffAfterBoot) {
		this.switchedOffAfterBoot = switchedOffAfterBoot;
	}

	@JsonIgnore
	public boolean isUsed() {
		return used;
	}

	@JsonProperty
	public void setUsed(boolean used) {
		this.used = used;
	}

	@JsonProperty(value = "switchTime")
	public int getSwitchTimeInc() {
		// Doubles the stored time and rounds it, e.g. 1.5 gives 3 and 0.4 gives round(0.8) = 1.
		return (int) Math.round(getSwitchTime() * 2);
	}

	@JsonProperty(value = "switchTime")
	public void setSwitchTimeInc(int switchTime) {
		// Halves the incoming count, e.g. 3 becomes 1.5.
		double realTime = switchTime / 2.0d;

		// An incoming 1 becomes 0.4 rather than 0.5; getSwitchTimeInc turns 0.4 back into 1, so
		// the round trip keeps the value.
		if (realTime == 0.5d) {
			realTime = 0.4d;
		}

		setSwitchTime(realTime);
	}

	@JsonIgnore
	public double getSwitchTime() {
		return switchTime;
	}

	@JsonIgnore
	public void setSwitchTime(double switchTime) {
		this.switchTime = switchTime;
	}

	public RelayType getRelayType() {
		return relayType;
	}

	public void setRelayTypeById(int id) {
		// Ids other than 0 to 4 and 15 match no case and leave the current type unchanged.
		switch (id) {
			case 0:
				setRelayType(RelayType.Door);
				break;
			case 1:
				setRelayType(RelayType.Garage);
				break;
			case 2:
				setRelayType(RelayType.Alarm);
				break;
			case 3:
				setRelayType(RelayType.Undefined);
				break;
			case 4:
				setRelayType(RelayType.Adminberechtigung);
				break;
			case 15:
				setRelayType(RelayType.Double);
				break;
		}
	}

	public void setRelayType(RelayType relayType) {
		this.relayType = relayType;
	}

	@JsonIgnore
	public int getImgResId() {
		int resId = R.drawable.img_door;

		switch (relayType) {
			case Adminberechtigung:
				resId = R.drawable.img_admin_finger;
				break;
			case Door:
			case Double:
				resId = R.drawable.img_door;
				break;
			case Alarm:
				resId = R.drawable.img_alarm;
				break;
			case Garage:
				resId = R.drawable.img_gate;
				break;
			case Undefined:
				resId = R.drawable.img_unused;
				break;
			default:
				resId = 0; // should NEVER happen
				break;
		}

		return resId;
	}

	public static final Parcelable.Creator<Relay>	CREATOR	= new Parcelable.Creator<Relay>() {
																@Override
																public Relay createFromParcel(Parcel source) {
																	return new Relay(source);
																}

																@Override
																public Relay[] newArray(int size) {
																	return new Relay[size];
																}
															};

	@Override
	public int describeContents() {
		return 0;
	}

	public Relay(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// readFromParcel must read the fields in exactly this order; booleans travel as single
		// bytes, 1 for true.
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeByte((byte) (switchedOffAfterBoot ? 1 : 0));
		dest.writeByte((byte) (used ? 1 : 0));
		dest.writeDouble(switchTime);
		// Writes the ordinal, not getRelayTypeId, so reordering the enum constants changes which
		// type a parcel restores.
		dest.writeInt(relayType.ordinal());
	}

	private void readFromParcel(Parcel in) {
		id = in.readInt();
		name = in.readString();
		// Any byte other than 1 reads as false.
		switchedOffAfterBoot = in.readByte() == 1 ? true : false;
		used = in.readByte() == 1 ? true : false;
		switchTime = in.readDouble();
		relayType = RelayType.values()[in.readInt()];

	}

	@Override
	public String toString() {
		return "Relay [id=" + id + ", name=" + name + ", switchedOffAfterBoot=" + switchedOffAfterBoot + ", used=" + used + ", switchTime=" + switchTime + ", relayType=" + relayType + "]";
	}

}
