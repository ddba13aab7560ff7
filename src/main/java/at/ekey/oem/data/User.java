/*
 * A device user held in three forms: a row of a local ORMLite table, a Jackson-mapped object for
 * JSON, and a Parcelable passed between Android components. The picture is stored as a string and
 * turned into a Bitmap only on each getImg call, and back only in setImg. writeToParcel and
 * readFromParcel must handle the fields in the same order (id, name, state, img), or every value
 * after the first mismatch is read into the wrong field.
 */
package at.ekey.oem.data;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import at.ekey.oem.data.enums.UserStateEnum;
import at.ekey.oem.util.Util;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A user of the device. The device assigns the id; the picture is kept on the phone only.
 */
@DatabaseTable
@JsonIgnoreProperties(ignoreUnknown = true)
public class User extends EkeyBtEntity implements Parcelable {

	/**
	 * Primary key of the table; nothing here generates it, so it must be set before a User is
	 * stored.
	 */
	@DatabaseField(id = true)
	private int				id;

	@DatabaseField
	private String			name	= "";

	/**
	 * Both constructors keep this ACTIVE default; only a parcel that carried -1 turns it into
	 * null.
	 */
	@DatabaseField
	private UserStateEnum	state	= UserStateEnum.ACTIVE;

	/**
	 * The picture as Base64 PNG.
	 */
	@DatabaseField
	private String			img;

	public User() {
	}

	public User(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public User(Parcel in) {
		readFromParcel(in);
	}

	// Getters and Setters ##########################################

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public UserStateEnum getState() {
		return state;
	}

	public void setState(UserStateEnum state) {
		this.state = state;
	}

	@JsonIgnore
	public Bitmap getImg() {
		// Decodes the stored string again on every call, so each call returns a new Bitmap.
		return Util.base64ToBitmap(img);
	}

	@JsonIgnore
	public void setImg(Bitmap img) {
		// A null bitmap clears the stored picture instead of being encoded.
		this.img = img != null ? Util.bitmapToBase64(img) : null;
	}

	public static final Parcelable.Creator<User>	CREATOR	= new Parcelable.Creator<User>() {
																@Override
																public User createFromParcel(Parcel source) {
																	return new User(source);
																}

																@Override
																public User[] newArray(int size) {
																	return new User[size];
																}
															};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
		// -1 stands for a null state; any other value is the constant's ordinal, so both ends must
		// share the same order of UserStateEnum constants.
		dest.writeInt(state != null ? state.ordinal() : -1);
		dest.writeString(img);
	}

	private void readFromParcel(Parcel in) {
		id = in.readInt();
		name = in.readString();
		int stateOrdinal = in.readInt();
		// Maps -1 back to null; an ordinal n gives UserStateEnum.values()[n].
		state = stateOrdinal >= 0 ? UserStateEnum.values()[stateOrdinal] : null;
		img = in.readString();
	}
}
