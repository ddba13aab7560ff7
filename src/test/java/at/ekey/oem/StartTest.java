/*
 * Robolectric tests of the first launch without AppRule, so no stub unit or firmware service is
 * started: the app opens on registration and asks for both location permissions.
 */
package at.ekey.oem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import at.ekey.oem.gui.screens.RegistrationActivity_;
import at.ekey.oem.stubs.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void freshInstallStartsOnRegistration() {
		AppHost host = new AppHost().launch();

		assertEquals(RegistrationActivity_.class, host.current().getClass());
		assertTrue(host.shows("activity_registration_edittext"));
		assertTrue(host.shows("activity_registration_btnlogin"));
	}

	@Test
	public void firstLaunchAsksForBothLocationPermissionsAtOnce() {
		AppHost host = new AppHost();
		// Both location permissions start out denied, so the launch has to ask for them.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		host.launch();

		// They are asked for in one request, coarse before fine.
		assertEquals(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
				Arrays.asList(shadowOf(host.current()).getLastRequestedPermission().requestedPermissions));
	}
}
