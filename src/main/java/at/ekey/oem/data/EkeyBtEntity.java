/*
 * Serializes subclasses to JSON with Jackson and returns "{ }" on failure; JsonIgnore keeps this
 * getter out of its own output.
 */
package at.ekey.oem.data;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.ObjectMapper;

public class EkeyBtEntity {
	@JsonIgnore
	public String getJsonString() {
		String jsonS;
		try {
			jsonS = new ObjectMapper().writeValueAsString(this);
		} catch (Exception e) {
			e.printStackTrace();
			jsonS = "{ }";
		}

		return jsonS;
	}

}
