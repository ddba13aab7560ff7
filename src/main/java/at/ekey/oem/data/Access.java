/*
 * Links a user, a finger and a relay into one access entry that ORMLite stores, Jackson exchanges
 * as JSON and Android passes around as a Parcelable. In JSON the finger travels as its enum
 * ordinal, and the user and relay travel as numeric ids. Those ids default to -1 and are filled
 * lazily from the attached objects. The parcel carries user, relay, finger ordinal and id, and
 * readFromParcel must read them back in exactly that order.
 */
package at.ekey.oem.data;

import android.os.Parcel;
import android.os.Parcelable;

import at.ekey.oem.data.enums.FingerEnum;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@DatabaseTable
@JsonIgnoreProperties(ignoreUnknown=true)
public class Access extends EkeyBtEntity implements Parcelable {
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public Access createFromParcel(Parcel in) {
            return new Access(in);
        }

        public Access[] newArray(int size) {
            return new Access[size];
        }
    };
	
	@DatabaseField(generatedId = true)
	private int id;	
	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	private User user;
	private int userId = -1;
	@DatabaseField
	private FingerEnum fingerId;
	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	private Relay relay;
	private int relayId = -1;
	
	public Access() {}
	
	public Access(Parcel in) {
        readFromParcel(in);
    }
	
	/**
	 * Leaves userId and relayId at -1; getUserId and getRelayId derive them from the objects on
	 * first call.
	 */
	public Access(User user, FingerEnum fingerId, Relay relay)
	{
		this.user = user;
		this.fingerId = fingerId;
		this.relay = relay;
	}

	@JsonIgnore
	public FingerEnum getFingerId() {
		return fingerId;
	}

	public void setFingerId(FingerEnum fingerId) {
		this.fingerId = fingerId;
	}
	
	/**
	 * The ordinal goes out under "fingerId" and setFingerIdInt maps it back through values(), so
	 * reordering FingerEnum constants changes what stored numbers mean.
	 */
	@JsonProperty("fingerId")
	public int getFingerIdInt(){
		return fingerId.ordinal();
	}
	
	public void setFingerIdInt(int fingerId){
		// An out-of-range index throws ArrayIndexOutOfBoundsException, for example 14 when
		// FingerEnum has only 14 constants.
		this.fingerId = FingerEnum.values()[fingerId];
	}
	
	@JsonIgnore
	public String getFingername(){
		return fingerId.toString();
	}
	
	@JsonIgnore
	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
		this.userId = user.getId();
	}

	@JsonIgnore
	public Relay getRelay() {
		return relay;
	}

	public void setRelay(Relay relay) {
		this.relay = relay;
		this.relayId = relay.getId();
	}
	
	public int getUserId() 
	{
		// Example: built with a user whose getId() is 5, this returns 5 and caches it; an earlier
		// setUserId(7) wins because the field is no longer -1.
		if (this.userId == -1 && this.user != null)
		{
			this.userId = this.user.getId();
		}
		
		return userId;
	}

	public void setUserId(int userId) 
	{
		this.userId = userId;
	}

	public int getRelayId() 
	{
		if (this.relayId == -1 && this.relay != null)
		{
			this.relayId = this.relay.getId();
		}
		return relayId;
	}

	public void setRelayId(int relayId) 
	{
		this.relayId = relayId;
	}

	@Override
	public int describeContents() 
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// userId and relayId are not parcelled; after unparcelling, the getters rebuild them from
		// the nested User and Relay.
		dest.writeParcelable(user, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
		dest.writeParcelable(relay, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
		dest.writeInt(fingerId.ordinal());
		dest.writeInt(id);
	}

	private void readFromParcel(Parcel in) {
		user = in.readParcelable(User.class.getClassLoader());
		relay = in.readParcelable(Relay.class.getClassLoader());
		fingerId = FingerEnum.values()[in.readInt()];
		id = in.readInt();
	}
	
	@Override
	public String toString() {
		return "Access [userid=" + getUserId()
				+ ", fingerId=" + getFingerId()
				+ ", relayid=" + getRelayId()
				+ "]";
	}
}
