/*
 * Gives each subclass a getJsonString that serializes it with Jackson and returns "{ }" if
 * serialization throws.
 */
package at.oem.ekey.data;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.ObjectMapper;

public class  EkeyBtEntity {
	
	@JsonIgnore
	public String getJsonString(){
		String json = "{ }";
		try {

			ObjectMapper mapper = new ObjectMapper();
			json = mapper.writeValueAsString(this);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}
}
