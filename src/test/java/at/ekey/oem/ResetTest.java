/*
 * Robolectric tests of the two reset entries under Administration. Both return to registration
 * with the serial back at -1, and the system reset also wipes the unit.
 */
package at.ekey.oem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.ekey.oem.data.BundleSettings;
import at.ekey.oem.gui.screens.RegistrationActivity_;
import at.ekey.oem.stubs.StartApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResetTest {
	@Rule
	public AppRule app = new AppRule();

	@Test
	public void resetCouplingReturnsToRegistration() {
		app.pair().tap("Administration").tap("Reset coupling").tap("Continue");
		app.await("activity_registration_btnlogin");

		assertEquals(RegistrationActivity_.class, app.host.current().getClass());
		// -1 is the same serial a failed login leaves in the pairing tests.
		assertEquals("-1", BundleSettings.getSerialnumber());
	}

	@Test
	public void resetSystemResetsTheUnitAndReturnsToRegistration() {
		app.unit.addUser("Anna");
		app.pair().tap("Administration").tap("Reset system").tap("Continue");
		app.await("activity_registration_btnlogin");

		assertEquals(RegistrationActivity_.class, app.host.current().getClass());
		// The system reset sends a DELETE with the serial and the unit code, and the user added
		// before pairing is gone from the unit.
		assertTrue(app.unit.requests().contains("DELETE/device?serialNumber=" + StartApp.UNIT_SERIAL + "&AppCode=" + StartApp.UNIT_CODE));
		assertTrue(app.unit.users().isEmpty());
		assertEquals("-1", BundleSettings.getSerialnumber());
	}
}
