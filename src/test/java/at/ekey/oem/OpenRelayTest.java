/*
 * Robolectric test that sliding a relay's slider after pairing sends an open request for that
 * relay only.
 */
package at.ekey.oem;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.ekey.oem.stubs.StartApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenRelayTest {
	@Rule
	public AppRule app = new AppRule();

	@Test
	public void slidingARelaysSliderToTheEndOpensItOnTheUnit() {
		app.pair().slide("Relay 2");
		app.host.waitFor(300);

		// Relay 2 has index 1 on the unit, so relay 1's open request must appear and relay 0's
		// must not.
		assertTrue(app.unit.requests().contains("POST/device/relay/1/open?AppCode=" + StartApp.UNIT_CODE));
		assertFalse(app.unit.requests().contains("POST/device/relay/0/open?AppCode=" + StartApp.UNIT_CODE));
	}
}
