package at.ekey.oem.hwservice.handler;

import at.ekey.oem.data.Relay;
import at.ekey.oem.database.DatabaseManager;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * Handler that will parse a relay list and add available double relay.
 * 
 *
 */
public class ResultListRelayHandler extends ResultHandler<List<Relay>> {
	
	@Override
	public List<Relay> tryParse(String result)
			throws IOException {
		// The parsed list must be modifiable, since the double relay entry may be appended to it.
		List<Relay> relays = getRelays(result);
		if (isDoubleRelayAvailable())
			relays.add(getDoubleRelay());
		return relays;
	}

	/**
	 * Gets all relays parsed from the json string.
	 * @param result	json string which contains relay data.
	 * @return	a list of relays.
	 */
	private List<Relay> getRelays(String result) throws IOException {
		String toParse = result.substring(result.indexOf('['),
        		result.lastIndexOf(']') + 1);
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		return mapper.readValue(toParse, new TypeReference<List<Relay>>(){});
	}

	/**
	 * Gets if a double relay is available.
	 * @return	true if a double relay is available; otherwise false.
	 */
	private boolean isDoubleRelayAvailable() {
		try {
			// Reads the stored device; a database error is treated as no double relay.
			return DatabaseManager.getInstance().getDevice().hasDoubleRelay();
		} catch (SQLException e) {
			return false;
		}
	}
	
	/**
	 * Gets the available double relay.
	 * @return	the available double relay.
	 */
	private Relay getDoubleRelay() {
		// Synthetic entry not present in the reply; its id comes from the Double relay type.
		return new Relay(Relay.RelayType.Double.getRelayTypeId(), "Double relay", true, true, 5.0, Relay.RelayType.Double);	
	}

}
