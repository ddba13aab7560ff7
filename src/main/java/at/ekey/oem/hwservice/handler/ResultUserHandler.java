/*
 * Turns a service response into a single User object with Jackson.
 */
package at.ekey.oem.hwservice.handler;

import at.ekey.oem.data.User;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Handler which deserializes a single user object 
 *
 */
public class ResultUserHandler extends ResultHandler<User> {

	@Override
	public User tryParse(String result) throws JsonParseException,
			JsonMappingException, IOException {
		// Cuts the string from the first '{' to the last '}', so nested objects stay whole while
		// surrounding text is dropped. Without a '{', substring throws before Jackson runs.
		String toParse = result.substring(result.indexOf('{'),
        		result.lastIndexOf('}') + 1);
		ObjectMapper mapper = new ObjectMapper();
		// Unrecognised JSON properties are ignored instead of failing the parse.
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		return mapper.readValue(toParse, User.class);
	}
		
}
