/*
 * Records that one user's finger unlocks one relay. It is stored as an ORMLite row, written to
 * JSON by Jackson and carried between Android components as a Parcelable. The database keeps
 * references to User and Relay, while JSON exposes only their ids and the finger's ordinal, so the
 * plain id fields act as a cache filled from the linked objects on first read.
 */
package at.oem.ekey.data;

import android.os.Parcel;
import android.os.Parcelable;

import at.oem.ekey.data.enums.FingerEnum;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@DatabaseTable
public class Access extends EkeyBtEntity implements Parcelable {
	/**
	 * ORMLite assigns this id on insert; it is also carried through the parcel.
	 */
	@DatabaseField(generatedId = true)	
	private int id;
	
	@DatabaseField(foreign = true, foreignAutoRefresh = true) 
	private User user;
	
	@DatabaseField(foreign=true, foreignAutoRefresh = true) 
	private Relay relay;
	
	@DatabaseField  
	private FingerEnum fingerId;
	
	/**
	 * userId and relayId are not database columns. -1 marks them as unknown until a setter or the
	 * lazy getters fill them from user or relay.
	 */
	private int userId = -1;
	private int relayId = -1;

	public Access(){
		
	}

	/**
	 * 
	 * @param user - user, that gets access to {@code relay}
	 * @param finger - finger, that unlocks {@code relay}
	 * @param relay - relay, that is unlocked by {@code user} with {@code finger}
	 */
	public Access(User user, FingerEnum finger, Relay relay){
		this.user = user;
		this.fingerId = finger;
		this.relay = relay;
	}
	
	public Access( Parcel parcel){
		readFromParcel(parcel);
	}

	/**
	 * 
	 * @return the {@code fingerId}
	 */
	@JsonIgnore
	public FingerEnum getFingerId(){
		return this.fingerId;
	}
	
	/**
	 * 
	 * @param fingerId to set
	 */
	public void setFingerId(FingerEnum fingerId){
		this.fingerId = fingerId;
	}
	
	@JsonProperty("fingerId")
	public int getFingerIdInt(){
		// Requires fingerId to be set. The JSON value is the enum's position, so reordering
		// FingerEnum changes what clients receive.
		return this.fingerId.ordinal();
	}
	
	public void setFingerIdInt(int fingerId){
		// Reverse of getFingerIdInt; an index outside FingerEnum's range throws
		// ArrayIndexOutOfBoundsException.
		this.fingerId = FingerEnum.values()[fingerId];
	}
	
	@JsonIgnore
	public String getFingername(){
		return this.fingerId.toString();
	}

	@JsonIgnore
	public User getUser() {
		return this.user;
	}

	public void setUser(User user) {
		// user must be non-null because its id is copied at once.
		this.user = user;
		this.userId = user.getId(); 
	}

	@JsonIgnore
	public Relay getRelay() {
		return this.relay;
	}

	public void setRelay(Relay relay) {
		this.relay = relay;
		this.relayId = relay.getId();
	}
	
	public int getUserId(){
		// After unparcelling, userId is still -1, so the first call copies user.getId() and later
		// calls return the cached value.
		if(this.userId == -1 && this.user != null)
			this.userId = user.getId();
		return this.userId;
	}
	
	public void setUserId(int userId){
		this.userId = userId;
	}
	
	public int getRelayId(){
		if(this.relayId == -1 && this.relay != null)
			this.relayId = relay.getId();
		return this.relayId;
	}
	
	public void setRelayId(int relayId){
		this.relayId = relayId;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order (user, relay, finger ordinal, id) must match readFromParcel exactly.
		// userId and relayId are not written; they are rebuilt lazily from user and relay.
		dest.writeParcelable(this.user,Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
		dest.writeParcelable(this.relay,Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
		dest.writeInt(this.fingerId.ordinal());
		dest.writeInt(this.id);
	}
	
	private void readFromParcel(Parcel in){
		this.user = in.readParcelable(User.class.getClassLoader());
		this.relay = in.readParcelable(Relay.class.getClassLoader());
		this.fingerId = FingerEnum.values()[in.readInt()];
		this.id = in.readInt();
	}
	
	@SuppressWarnings("rawtypes")
	public static final Parcelable.Creator CREATOR = new Creator() { // don't forget this parcelable stuff if you want to pass this object to another activity with an intent
		
		@Override
		public Access[] newArray(int size) {
			return new Access[size];
		}
		
		@Override
		public Access createFromParcel(Parcel source) {
			return new Access(source);
		}
	};
	
	@Override
	public String toString(){
		return "Access [userid=" + this.getUserId() + ", fingerId=" + this.getFingerId() + ", relayid=" + this.getRelayId() + "]" ;

	}

	
}
