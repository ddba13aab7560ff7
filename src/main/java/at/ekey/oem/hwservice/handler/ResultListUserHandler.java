/*
 * Turns a service response into a list of User objects with Jackson.
 */
package at.ekey.oem.hwservice.handler;

import at.ekey.oem.data.User;

import java.io.IOException;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * Handler which deserializes a list of user objects 
 *
 */
public class ResultListUserHandler extends ResultHandler<List<User>> {
	
	@Override
	public List<User> tryParse(String result)
			throws JsonParseException, JsonMappingException, IOException {
		// The outermost brackets bound the array: text before the first '[' and after the last ']'
		// is discarded. If either bracket is missing, the -1 index makes substring throw
		// StringIndexOutOfBoundsException.
		String toParse = result.substring(result.indexOf('['),result.lastIndexOf(']') + 1);
		ObjectMapper mapper = new ObjectMapper();
		// Fields that User does not declare are ignored rather than rejected.
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		return mapper.readValue(toParse, new TypeReference<List<User>>(){});
	}

}
