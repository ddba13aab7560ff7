package at.ekey.oem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.ekey.oem.gui.screens.RegistrationActivity_;
import at.ekey.oem.stubs.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void freshInstallStartsOnRegistration() {
		AppHost host = new AppHost().launch();

		assertEquals(RegistrationActivity_.class, host.current().getClass());
		assertTrue(host.shows("activity_registration_edittext"));
		assertTrue(host.shows("activity_registration_btnlogin"));
	}
}
