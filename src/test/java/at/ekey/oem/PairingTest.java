/*
 * Robolectric tests of coupling a unit from the registration screen. Discovery lists the stub
 * unit's serial, and login asks for the coupling code; a wrong code is refused, while the right
 * code, an app code and the disclaimer lead to the relay list. Other tests cover a bond confirmed
 * while the screen is paused, a login to a switched-off unit, and a heartbeat sent while the
 * connection is still being set up.
 */
package at.ekey.oem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import at.ekey.oem.data.BundleSettings;
import at.ekey.oem.gui.screens.MainTabActivity_;
import at.ekey.oem.gui.screens.RegistrationActivity_;
import at.ekey.oem.gui.screens.SecCodeActivity_;
import at.ekey.oem.hwservice.bluetooth.BluetoothManager;
import at.ekey.oem.stubs.StartApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {
	@Rule
	public AppRule app = new AppRule();

	@Test
	public void pairsThroughDiscoveryAndCouplingCodeAndListsTheUnitsRelays() {
		app.host.launch().tap("activity_registration_edittext");
		assertTrue(app.host.shows(StartApp.UNIT_SERIAL));

		app.host.tap(StartApp.UNIT_SERIAL).tap("activity_registration_btnlogin");
		// A wrong coupling code is entered first, so that its refusal is checked before the right
		// one.
		app.await("Enter the coupling code")
				.type("widget_securetextfield_editPin1", "654321").tap("activity_sec_code_btnnext");
		app.await(app.host.current().getString(R.string.dialog_textonly_message_invalidcode));
		// The refused code keeps the app on the coupling code screen.
		assertEquals(SecCodeActivity_.class, app.host.current().getClass());
		assertTrue(app.host.shows(app.host.current().getString(R.string.dialog_textonly_message_invalidcode)));

		// OK closes the error dialog; then the unit code, app code 9999 and the disclaimer's OK
		// finish the pairing.
		app.host.tap("OK").type("widget_securetextfield_editPin1", StartApp.UNIT_CODE).tap("activity_sec_code_btnnext")
				.type("widget_securetextfield_editPin1", "9999").tap("activity_sec_code_btnnext")
				.menu("menu_item_ok");
		app.await("Relay 2");
		assertEquals(MainTabActivity_.class, app.host.current().getClass());
		assertTrue(app.host.shows("Relay 1"));
		assertTrue(app.host.shows("Relay 2"));
		assertEquals(StartApp.UNIT_SERIAL, BundleSettings.getSerialnumber());
		assertEquals(StartApp.UNIT_MAC, BundleSettings.getDeviceMac());
		// The first device query carried the wrong code as appCode; the relay query carries the
		// unit code.
		assertTrue(app.unit.requests().contains("GET/device?serialNumber=" + StartApp.UNIT_SERIAL + "&appCode=654321"));
		assertTrue(app.unit.requests().contains("GET/device/relay?AppCode=" + StartApp.UNIT_CODE));
	}

	@Test
	public void aPairingConfirmedInTheSystemPromptReturnsTheUnit() {
		app.host.launch().tap("activity_registration_edittext");
		// the pairing waits for the user in the system's prompt, which pauses the screen
		shadowOf(app.unit.device()).setCreatedBond(false);
		// cover pauses the registration screen the way the system prompt does, and the bond turns
		// bonded while the screen is paused.
		app.host.tap(StartApp.UNIT_SERIAL).cover();
		shadowOf(app.unit.device()).setBondState(BluetoothDevice.BOND_BONDED);
		app.host.waitFor(200);
		app.host.resume();

		assertEquals(RegistrationActivity_.class, app.host.current().getClass());
		assertTrue(app.host.shows(StartApp.UNIT_SERIAL));
	}

	@Test
	public void loggingInToAUnitThatIsOffReportsNoConnection() {
		app.host.launch().tap("activity_registration_edittext").tap(StartApp.UNIT_SERIAL);
		// The unit is stopped after it was chosen, so only the login meets a dead connection.
		app.unit.stop();
		app.host.tap("activity_registration_btnlogin");

		assertEquals(RegistrationActivity_.class, app.host.current().getClass());
		assertEquals(app.host.current().getString(R.string.error_no_bt_connection), ShadowToast.getTextOfLatestToast());
		// The failed login leaves the serial at -1, the value a fresh install has here.
		assertEquals("-1", BundleSettings.getSerialnumber());

		// the unit is switched on and Bluetooth comes back on: the failed login is not sent again
		app.unit.start();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		app.host.waitFor(1000);
		assertEquals(RegistrationActivity_.class, app.host.current().getClass());
		assertTrue(app.unit.requests().toString(), app.unit.requests().isEmpty());
	}

	@Test
	public void aLoginWithNoUnitChosenReportsNoConnectionAndOneSentWhileConnectingOutlivesAHeartbeat() {
		// No unit has been picked yet, so the login has nothing to connect to.
		app.host.launch().tap("activity_registration_btnlogin");
		assertEquals(app.host.current().getString(R.string.error_no_bt_connection), ShadowToast.getTextOfLatestToast());

		app.host.tap("activity_registration_edittext").tap(StartApp.UNIT_SERIAL);
		// The click goes straight to the view, so that the heartbeat below is sent before the
		// connection is up.
		app.host.find("activity_registration_btnlogin").performClick();
		// the heartbeat fires before the connection is up
		BluetoothManager.getInstance().sendHeartBeat();
		// Despite the heartbeat, the login still reaches the coupling code screen.
		app.await(SecCodeActivity_.class);
	}
}
