/*
 * Robolectric tests of the debug Bluetooth test screen, which registration offers in demo mode
 * with no serial stored. The first test pairs first so that each button's call meets the stub
 * unit, then counts the dialogs each tap opens. The second checks that the stored app code
 * survives the screen closing after a trip to the background.
 */
package at.ekey.oem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.ekey.oem.application.EkeyApplication;
import at.ekey.oem.data.BundleSettings;
import at.ekey.oem.debug.BluetoothTestActivity_;
import at.ekey.oem.stubs.StartApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTestScreenTest {
	@Rule
	public AppRule app = new AppRule();

	@Test
	public void eachButtonRunsItsCallAndShowsTheResult() {
		// the unit is paired; registration then opens in demo mode, which offers the test screen
		app.pair();
		EkeyApplication.getApp().setDemoMode(true);
		// "-1" is the serial the reset tests find after unpairing, so the launch below opens on
		// registration with its test button.
		BundleSettings.setSerialnumber("-1");
		app.host.launch().tap("activity_registration_btnbttest");
		assertEquals(BluetoothTestActivity_.class, app.host.current().getClass());

		app.host.type("activity_bluetooth_test_serial", StartApp.UNIT_SERIAL);
		String[] buttons = { "btnlogin", "btnuser", "btndeleteuser", "btnupdateuser", "btngetrelays", "btnupdaterelay",
				"btnaccessuser", "btnaccessrelay", "btnaccesscreate", "btnchangecode", "btnchangebrightness", "btnreset" };
		for (String button : buttons) {
			// The count is taken before each tap, so every button must add exactly one dialog; a
			// failing button is named in the assert message.
			int shown = ShadowDialog.getShownDialogs().size();
			app.host.tap("activity_bluetooth_test_" + button);
			assertEquals(button, shown + 1, ShadowDialog.getShownDialogs().size());
			assertTrue(button, app.host.shows("dialog_textonly_title"));
		}
		// Only the relay update's request is checked by content; it must carry the unit code as
		// AppCode, followed directly by its body.
		assertTrue(app.unit.requests().toString().contains("PUT/device/relay?AppCode=" + StartApp.UNIT_CODE + "{"));
	}

	@Test
	public void theAppCodeIsBackWhenTheScreenClosesAfterABackgroundTrip() {
		EkeyApplication.getApp().setDemoMode(true);
		BundleSettings.setSerialnumber("-1");
		BundleSettings.setSecureAppCode("2468");
		// coming back leaves demo mode for registration, which closes the test screen
		app.host.launch().tap("activity_registration_btnbttest").home().resume();
		assertEquals("2468", BundleSettings.getSecureAppCode());
	}
}
