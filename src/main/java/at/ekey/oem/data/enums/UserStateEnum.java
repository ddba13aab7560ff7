/*
 * Two user states; Jackson writes their integer code instead of the constant name.
 */
package at.ekey.oem.data.enums;

import org.codehaus.jackson.annotate.JsonValue;

public enum UserStateEnum {
	INACTIVE(0), 
	ACTIVE(1);
	
	private int status;

	private UserStateEnum(int status) {
		this.status = status;
	}
	
	@JsonValue
	public int getState (){
		return status;
	}
}
