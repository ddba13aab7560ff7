/*
 * Robolectric tests of the change-codes dialog, opened from Administration after pairing. Each
 * test types into the dialog's four code fields, taps Change or Cancel, waits, and then compares
 * the app's stored codes with the stub unit's codes and its request log.
 */
package at.ekey.oem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import at.ekey.oem.data.BundleSettings;
import at.ekey.oem.stubs.StartApp;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CodesTest {
	@Rule
	public AppRule app = new AppRule();

	@Before
	public void openCodeDialog() {
		app.pair().tap("Administration").tap("Change codes");
	}

	/** Types into one of the dialog's code fields (each holds an editPin1 of its own). */
	private void enter(String field, String code) {
		// find returns the field's container, and the pin view is looked up inside it, because
		// each of the four containers holds a view with the same id.
		TextView pin = (TextView) app.host.find(field).findViewById(R.id.widget_securetextfield_editPin1);
		pin.setText(code);
		// settle lets the dialog react to the new text, for example by enabling or disabling
		// Change.
		app.host.settle();
	}

	@Test
	public void changesTheAppUnitAndUserCodes() {
		enter("widget_securedialog_securetv1", "2468");
		enter("widget_securedialog_securetv2", "12");
		enter("widget_securedialog_securetv3", "654321");
		enter("widget_securedialog_securetv4", "135790");
		app.host.tap("Change");
		// The wait gives the request to the unit time to finish before the asserts.
		app.host.waitFor(1000);

		assertEquals("2468", BundleSettings.getSecureAppCode());
		assertEquals("654321", app.unit.deviceCode());
		assertEquals("135790", app.unit.userCode());
		// The request maps the fields: the third goes out as appCode, the second as hwCode and the
		// fourth as UserCode, with the unit's current code as AppCode; the first field stays in
		// the app.
		assertTrue(app.unit.requests().contains("PUT/device?appCode=654321&hwCode=12&UserCode=135790&AppCode=" + StartApp.UNIT_CODE));
		// the app goes on with the new code
		assertEquals("654321", BundleSettings.getSecureDeviceCode());
	}

	@Test
	public void shortCodesCantBeSentAndAUserCodeLikeTheAdminCodeIsRefused() {
		enter("widget_securedialog_securetv3", "65432");
		// Five digits keep Change disabled; six digits enable it below.
		assertFalse(app.host.find("Change").isEnabled());

		enter("widget_securedialog_securetv3", "654321");
		enter("widget_securedialog_securetv4", "654321");
		assertTrue(app.host.find("Change").isEnabled());
		app.host.tap("Change");
		app.host.waitFor(1000);

		assertTrue(app.host.shows("The user code must differ from the admin code."));
		assertEquals(StartApp.UNIT_CODE, app.unit.deviceCode());
		// No user code reached the unit, and both the unit and the app keep the old device code.
		assertNull(app.unit.userCode());
		assertEquals(StartApp.UNIT_CODE, BundleSettings.getSecureDeviceCode());
	}

	@Test
	public void aCancelledUserCodeAndAnAppCodeAloneDontReachTheUnit() {
		enter("widget_securedialog_securetv4", "135790");
		app.host.tap("Cancel");
		// Cancel drops the typed user code, so user mode stays off.
		assertFalse(BundleSettings.getSecureUserModeEnabled());

		app.host.tap("Change codes");
		enter("widget_securedialog_securetv1", "2468");
		app.host.tap("Change");
		app.host.waitFor(1000);
		assertEquals("2468", BundleSettings.getSecureAppCode());
		// A new app code alone is only stored locally, so no request starting with PUT/device may
		// reach the unit.
		for (String request : app.unit.requests()) {
			assertFalse(request, request.startsWith("PUT/device"));
		}
	}

	@Test
	public void aPartlyTypedUserCodeIsNotStored() {
		enter("widget_securedialog_securetv4", "135790");
		app.host.tap("Change");
		app.host.waitFor(1000);
		app.host.tap("Change codes");
		enter("widget_securedialog_securetv3", "112233");
		enter("widget_securedialog_securetv4", "135");
		app.host.tap("Change");
		app.host.waitFor(1000);

		// The device code changes, but the three-digit user code is ignored: the unit and the app
		// keep the earlier 135790.
		assertEquals("112233", app.unit.deviceCode());
		assertEquals("135790", app.unit.userCode());
		assertEquals("135790", BundleSettings.getSecureUserCode());
	}
}
