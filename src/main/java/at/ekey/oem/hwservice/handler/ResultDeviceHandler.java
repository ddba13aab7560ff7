/*
 * Parses a service response string into a BtDevice with Jackson.
 */
package at.ekey.oem.hwservice.handler;

import at.ekey.oem.data.BtDevice;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class ResultDeviceHandler extends ResultHandler<BtDevice> {
    @Override
    public BtDevice tryParse(String result) throws JsonParseException, JsonMappingException, IOException {
        // Keeps the text from the first '{' through the last '}'. For R:{"id":3} followed by a
        // newline, that is indexes 2 to 10, giving {"id":3}. With no '{', indexOf returns -1 and
        // substring throws.
        String toParse = result.substring(result.indexOf('{'), result.lastIndexOf('}') + 1);
        ObjectMapper mapper = new ObjectMapper();
        // Extra JSON fields that BtDevice lacks are ignored rather than failing the parse.
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper.readValue(toParse, BtDevice.class);
    }
}
