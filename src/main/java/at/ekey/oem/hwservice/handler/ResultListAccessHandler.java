/*
 * Parses a service response into a list of Access objects with Jackson.
 */
package at.ekey.oem.hwservice.handler;

import at.ekey.oem.data.Access;

import java.io.IOException;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * Handler incl. parsing
 * 
 *
 */
public class ResultListAccessHandler extends ResultHandler<List<Access>> {
	
	@Override
	public List<Access> tryParse(String result)
			throws JsonParseException, JsonMappingException, IOException {
		// Takes the text from the first '[' through the last ']' as one JSON array. For
		// x[{...},{...}]y, that yields [{...},{...}]. If the string has no '[', substring throws
		// before parsing starts.
		String toParse = result.substring(result.indexOf('['),
        		result.lastIndexOf(']') + 1);
		ObjectMapper mapper = new ObjectMapper();
		// Unknown JSON fields are skipped, so newer response fields do not break parsing.
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		return mapper.readValue(toParse, new TypeReference<List<Access>>(){});
	}

}
