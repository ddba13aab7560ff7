/*
 * Robolectric test of the system status page after pairing. The page shows the app version and the
 * versions the stub unit reports, and its brightness and Bluetooth switches change the unit; a
 * change the unit refuses is undone on screen.
 */
package at.ekey.oem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;

import at.ekey.oem.data.enums.HWExceptionEnum;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** On a screen tall enough to show the whole status list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class SystemStatusTest {
	@Rule
	public AppRule app = new AppRule();

	@Test
	public void showsTheUnitsDetailsAndItsSwitchesChangeTheUnit() {
		// a recorded finger lets the unit's Bluetooth be made invisible
		app.unit.addAccessRight(app.unit.addUser("Anna"), 0, 1);
		// The arguments give the scanner firmware, then the control unit's serial and firmware;
		// the scanner serial checked below is the stub's own.
		app.unit.setVersions("6150007", "70000000000042", "1000003");
		app.pair().tap("Administration").tap("System status");
		app.host.waitFor(1000);

		assertTrue(app.host.shows("App version 1.2.5"));
		assertTrue(app.host.shows("Serial number 80164940123456\nFirmware 6150007"));
		assertTrue(app.host.shows("Serial number 70000000000042\nFirmware 1000003"));
		assertTrue(((CompoundButton) app.host.find("cell_fragment_fscanner_dimming_on")).isChecked());

		app.host.tap("cell_fragment_fscanner_dimming_dimmed");
		app.host.waitFor(1000);
		// Picking dimmed sets the unit's brightness to 1; the Bluetooth switch then turns the
		// unit's Bluetooth off.
		assertEquals(1, app.unit.brightness());
		app.host.tap("widget_switch");
		app.host.waitFor(1000);
		assertEquals(0, app.unit.bluetoothOn());

		// a refused change turns the switch back and is not sent again
		int requests = app.unit.requests().size();
		app.unit.refuseNextSettingsChange(HWExceptionEnum.AccessProtected);
		app.host.tap("widget_switch");
		app.host.waitFor(1000);
		assertEquals(requests + 1, app.unit.requests().size());
		// The switch comes back checked, while the unit keeps its Bluetooth off.
		assertTrue(((CompoundButton) app.host.find("widget_switch")).isChecked());
		assertEquals(0, app.unit.bluetoothOn());
	}
}
